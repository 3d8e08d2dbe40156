/*
 * Immutable holder for user session data: identity, contact, address, QR code, token and status.
 */
package unnamed

/**
 * Omitted Int fields default to Int.MIN_VALUE, not null or zero.
 */
data class SesionObject(
    val apellido: String? = "",
    val calle: String? = "",
    val ciudad: String? = "",
    val codigoqr: String? = "",
    val colonia: String? = "",
    val email: String? = "",
    val idusuario: Int? = Int.MIN_VALUE,
    val mensaje: String? = "",
    val nombre: String? = "",
    val numero: String? = "",
    val status: Int? = Int.MIN_VALUE,
    val telefono: String? = "",
    val token: String? = ""
)
