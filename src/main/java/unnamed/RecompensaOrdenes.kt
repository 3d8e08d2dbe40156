/*
 * Wraps a single idrecompensa so it can travel between Android components as a Parcel and be
 * written as JSON without the stability property.
 */
package unnamed

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

// Parcelable's getStability() is no field of the order; it stays out of the JSON.
@JsonIgnoreProperties("stability")
data class RecompensaOrdenes(var idrecompensa: Int) : Parcelable {
    /**
     * Reads back the one Int that writeToParcel writes, so any added field must be written and
     * read in the same order in both places.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(idrecompensa)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RecompensaOrdenes> {
        override fun createFromParcel(parcel: Parcel): RecompensaOrdenes {
            return RecompensaOrdenes(parcel)
        }

        override fun newArray(size: Int): Array<RecompensaOrdenes?> {
            return arrayOfNulls(size)
        }
    }
}
