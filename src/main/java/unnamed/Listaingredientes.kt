/*
 * Carries an ingredient list, which may be null, plus message and status.
 */
package unnamed

data class Listaingredientes(val listaingredientes : List<Ingrediente>?,
                             val mensaje : String,
                             val status : Int)
