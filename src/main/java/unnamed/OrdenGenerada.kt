/*
 * Holds an order-creation reply whose message and status may both be null.
 */
package unnamed

data class OrdenGenerada (val mensaje : String?,
                          val status : Int?)
