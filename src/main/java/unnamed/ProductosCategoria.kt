/*
 * Holds a nullable list of Productos plus mensaje and status; only listaproductos has no default.
 */
package unnamed

data class ProductosCategoria(
    val listaproductos: List<Productos>?,
    val mensaje: String? = "",
    val status: Int? = Int.MIN_VALUE
)
