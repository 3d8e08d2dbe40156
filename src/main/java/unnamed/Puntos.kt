/*
 * Holds a nullable mensaje and status, both required as constructor arguments.
 */
package unnamed

data class Puntos(
    var mensaje: String?,
    var status: Int?
)
