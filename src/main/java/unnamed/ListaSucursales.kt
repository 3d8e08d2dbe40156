/*
 * Holds one branch's address, numeric id, latitude, longitude and name.
 */
package unnamed

data class ListaSucursales( val direccion : String,
                            val idsucursal : Int,
                            val latitud : Double,
                            val longitud : Double,
                            val nombre : String)
