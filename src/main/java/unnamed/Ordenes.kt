/*
 * Holds one order's date, time, order number, total and state.
 */
package unnamed

data class Ordenes (
    val fecha: String,
    val hora: String,
    val numorden: String,
    val total:Double,
    val estado:String)
