/*
 * Carries a list of ListaSucursales entries with a message and a numeric status.
 */
package unnamed

data class BusquedaSucursales(
    val listasucursales: List<ListaSucursales>,
    val mensaje: String,
    val status: Int
)
