/*
 * Holds mutable settings values, a message and a status defaulting to Int.MIN_VALUE.
 */
package unnamed

data class Configuracion(
    var iva : Double = 0.0,
    var servicioadomicilio : Double = 0.0,
    var mensaje : String = "",
    var status : Int = Int.MIN_VALUE
)
