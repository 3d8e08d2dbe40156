/*
 * Immutable record of an id, a name and an integer price, all required.
 */
package unnamed

data class Variaciones(
    val idvariacion: Int,
    val nombre: String,
    val precio: Int
)
