/*
 * Read-only branch details: service flags, one schedule string per weekday, coordinates and
 * contact data, with status the only field lacking a default.
 */
package unnamed

/**
 * Latitude and longitude default to Double.MIN_VALUE, the smallest positive double, so a missing
 * coordinate lands just above zero, not at a negative extreme.
 */
data class DetallesSucursal(
    val abierto: Boolean? = false,
    val ciudad: String? = "",
    val comerahi: Boolean? = false,
    val direccion: String? = "",
    val drivethru: Boolean? = false,
    val email: String? = "",
    val horariodomingo: String? = "",
    val horariojueves: String? = "",
    val horariolunes: String? = "",
    val horariomartes: String? = "",
    val horariomiercoles: String? = "",
    val horariosabado: String? = "",
    val horarioviernes: String? = "",
    val idsucursal: Int? = Int.MIN_VALUE,
    val imagen: String? = "",
    val latitud: Double? = Double.MIN_VALUE,
    val longitud: Double? = Double.MIN_VALUE,
    val mensaje: String? = "",
    val nombre: String? = "",
    val ordernarporinternet: Boolean? = false,
    val recoger: Boolean? = false,
    val servicioadomicilio: Boolean? = false,
    val status: Int,
    val stripe: String? = "",
    val telefono: String? = ""
)
