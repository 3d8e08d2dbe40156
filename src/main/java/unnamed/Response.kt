/*
 * Holds a non-null mensaje and an Int status, with no defaults.
 */
package unnamed

data class Response(
    val mensaje: String,
    val status: Int
)
