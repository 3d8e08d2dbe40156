package unnamed

/**
 * A branch's categories; each entry carries id, nombre and imagen, the same fields as Productos.
 */
data class CategoriasSucursal(
    val listacategorias: List<Productos>?,
    val mensaje: String? = "",
    val promocionimagen: String? = "",
    val status: Int? = Int.MIN_VALUE
)
