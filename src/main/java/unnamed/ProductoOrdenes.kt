/*
 * Holds the idproducto, cantidad, idvariacion, total and three nullable text fields of an order
 * entry, which Jackson can write as JSON and Android can pass between components as a Parcel. A
 * Parcel keeps no field names, only sequence, so writeToParcel and the Parcel constructor must
 * stay in lockstep.
 */
package unnamed

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

// Parcelable's getStability() is no field of the order; it stays out of the JSON.
@JsonIgnoreProperties("stability")
data class ProductoOrdenes(
    var idproducto: Int,
    var cantidad: Int,
    var idvariacion: Int,
    var total: Double,
    var complementos: String?,
    var ingredientesextras: String?,
    var comentario: String?
) : Parcelable {

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a null written by
     * writeString comes back as null from readString.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readDouble(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(idproducto)
        parcel.writeInt(cantidad)
        parcel.writeInt(idvariacion)
        parcel.writeDouble(total)
        parcel.writeString(complementos)
        parcel.writeString(ingredientesextras)
        parcel.writeString(comentario)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this object under the name CREATOR to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<ProductoOrdenes> {
        override fun createFromParcel(parcel: Parcel): ProductoOrdenes {
            return ProductoOrdenes(parcel)
        }

        override fun newArray(size: Int): Array<ProductoOrdenes?> {
            return arrayOfNulls(size)
        }
    }
}
