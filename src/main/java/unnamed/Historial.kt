/*
 * Bundles a list of Ordenes with a response message and status.
 */
package unnamed

import java.util.ArrayList

data class Historial (
    val listaordenes: ArrayList<Ordenes>,
    val mensaje: String,
    val status: Int
){
}
