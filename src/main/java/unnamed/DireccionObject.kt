/*
 * Nullable address, phone, message and status values; text defaults empty, status Int.MIN_VALUE.
 */
package unnamed

data class DireccionObject(
    val calle: String? = "",
    val ciudad: String? = "",
    val colonia: String? = "",
    val mensaje: String? = "",
    val numero: String? = "",
    val status: Int? = Int.MIN_VALUE,
    val telefono: String? = ""
) {

}
