/*
 * One ingredient with id, Picasso-loaded image string, name and integer price.
 */
package unnamed

data class Ingrediente (
    val id: Int,
    val imagen: String,
    val nombre: String,
    val precio: Int
) {
}
