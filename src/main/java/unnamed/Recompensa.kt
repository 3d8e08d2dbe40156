/*
 * Holds a reward's cantidad, descripcion, fechafin, idrecompensa, imagen, puntoscosto and tipo; no
 * property may be null.
 */
package unnamed

data class Recompensa(
    val cantidad: Int,
    val descripcion: String,
    val fechafin: String,
    val idrecompensa: Int,
    val imagen: String,
    val puntoscosto: Int,
    val tipo: String
)
