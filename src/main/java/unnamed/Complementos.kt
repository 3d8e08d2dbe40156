package unnamed

/**
 * A product's complement; the price is a whole Int like the variations' and ingredients' prices.
 */
data class Complementos(
    val idcomplemento: Int,
    val imagen: String,
    val nombre: String,
    val precio: Int
)
