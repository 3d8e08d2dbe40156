/*
 * Mutable product details: both lists are required, and the other fields default to empty text or
 * Int.MIN_VALUE.
 */
package unnamed

data class DetallesProducto(
    var complementos: List<Complementos>,
    var idproducto: Int? = Int.MIN_VALUE,
    var imagen: String? = "",
    var ingredientes: String? = "",
    var mensaje: String? = "",
    var nombre: String? = "",
    var status: Int? = Int.MIN_VALUE,
    var variaciones: List<Variaciones>
)
