/*
 * Carries one order between Android components as a Parcelable: branch and user ids, delivery
 * address, notes, payment fields, coordinates, product and reward lists, and the charged amounts.
 * writeToParcel flattens each field in turn, and the CREATOR companion rebuilds the object by
 * passing the parcel to the secondary constructor, which reads the values back in the same
 * sequence.
 */
package unnamed

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Fields are written and read in the same fixed order; adding or moving a field means changing
 * both the parcel constructor and writeToParcel.
 */
// Parcelable's getStability() is no field of the order; it stays out of the JSON.
@JsonIgnoreProperties("stability")
data class DatosOrden(
    var idsucursal: Int,
    var idusuario: Int,
    var enviocalle: String?,
    var envionumero: String?,
    var enviocolonia: String?,
    var enviociudad: String?,
    var enviotelefono: String?,
    var observaciones: String?,
    var totalpagado: Double = 0.0,
    var lugarpago: String?,
    var estatus: String?,
    var tipo: String?,
    var tokenstripe: String?,
    var latitud: Double?,
    var longitud: Double?,
    var productoOrdenes: ArrayList<ProductoOrdenes>?,
    var recompensaOrdenes: ArrayList<RecompensaOrdenes>?,
    var ivapagado : Double?,
    var servicioadomiciliopagado : Double?
) : Parcelable{
    /**
     * A null latitud, longitud, ivapagado or servicioadomiciliopagado comes back as 0.0 rather
     * than null, since writeToParcel stores those nulls as 0.0.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readDouble(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.createTypedArrayList(ProductoOrdenes),
        parcel.createTypedArrayList(RecompensaOrdenes),parcel.readDouble(),parcel.readDouble()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(idsucursal)
        parcel.writeInt(idusuario)
        parcel.writeString(enviocalle)
        parcel.writeString(envionumero)
        parcel.writeString(enviocolonia)
        parcel.writeString(enviociudad)
        parcel.writeString(enviotelefono)
        parcel.writeString(observaciones)
        parcel.writeDouble(totalpagado)
        parcel.writeString(lugarpago)
        parcel.writeString(estatus)
        parcel.writeString(tipo)
        parcel.writeString(tokenstripe)
        // A null coordinate becomes 0.0, which after a round trip cannot be told apart from a real
        // 0.0.
        parcel.writeDouble(latitud ?: 0.0)
        parcel.writeDouble(longitud ?: 0.0)
        // The items are read back through the ProductoOrdenes and RecompensaOrdenes companion
        // creators, so both item types must stay Parcelable.
        parcel.writeTypedList(productoOrdenes)
        parcel.writeTypedList(recompensaOrdenes)
        parcel.writeDouble(ivapagado ?: 0.0)
        parcel.writeDouble(servicioadomiciliopagado ?: 0.0)
    }

    /**
     * Zero signals that the contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR provides the static CREATOR field that Android looks up to
     * unparcel this class.
     */
    companion object CREATOR : Parcelable.Creator<DatosOrden> {
        override fun createFromParcel(parcel: Parcel): DatosOrden {
            return DatosOrden(parcel)
        }

        /**
         * Returns an array of size nulls for the framework to fill.
         */
        override fun newArray(size: Int): Array<DatosOrden?> {
            return arrayOfNulls(size)
        }
    }


}
