/*
 * Carries the list of rewards together with a message and status code.
 */
package unnamed

data class ObtenerRecompensas(
    val listarecompensa: ArrayList<Recompensa>,
    val mensaje: String,
    val status: Int
)
