/*
 * Every property has a default, so Kotlin also generates a no-argument constructor.
 */
package unnamed

data class Productos(
    val id: Int = Int.MIN_VALUE,
    val imagen: String? = "",
    val nombre: String? = ""
)
