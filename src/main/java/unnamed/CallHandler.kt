/*
 * Sends each backend request as an HTTP POST of a JSON object to baseUrl plus a route name, and
 * returns the reply body as text, leaving parsing to the caller. The public methods only pick the
 * route and the named values. enviar turns the pairs into JSON with Jackson. post opens the
 * connection, writes the body, reads whichever stream carries the reply and disconnects in every
 * case. Failures such as a refused connection are thrown to the caller.
 */
package unnamed

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.net.HttpURLConnection
import java.net.URL

/**
 * Client of the app's REST backend. Each call is one blocking request (callers run it inside
 * doAsync) that posts its values as a JSON object and returns the reply's body text.
 */
class CallHandler {
    /**
     * Shared by every CallHandler, so reassigning it redirects all later calls at once; the tests
     * do this.
     */
    companion object {
        /** The backend's address: this machine unless the "mangiamos.api" property names another. */
        var baseUrl: String = System.getProperty("mangiamos.api") ?: "http://localhost:8089/api"
    }

    fun IniciarSesion(email: String, password: String) =
        enviar("iniciarsesion", "email" to email, "password" to password)

    fun CrearCuenta(nombre: String, apellido: String, calle: String, numero: String, colonia: String,
                    ciudad: String, telefono: String, email: String, password: String) =
        enviar("crearcuenta", "nombre" to nombre, "apellido" to apellido, "calle" to calle, "numero" to numero,
            "colonia" to colonia, "ciudad" to ciudad, "telefono" to telefono, "email" to email, "password" to password)

    fun RecuperarContraseña(email: String) = enviar("recuperarcontrasena", "email" to email)

    fun ObtenerPuntos(idusuario: Int) = enviar("obtenerpuntos", "idusuario" to idusuario)

    fun ListaSucursales(busqueda: String) = enviar("listasucursales", "busqueda" to busqueda)

    fun DetalleSucursal(idsucursal: Int) = enviar("detallesucursal", "idsucursal" to idsucursal)

    fun ListaCategorias(idsucursal: Int) = enviar("listacategorias", "idsucursal" to idsucursal)

    fun ListaProductos(idcategoria: Int, idsucursal: Int) =
        enviar("listaproductos", "idcategoria" to idcategoria, "idsucursal" to idsucursal)

    fun DetallesProducto(idproducto: Int) = enviar("detallesproducto", "idproducto" to idproducto)

    /**
     * With no pairs, mapOf() is empty and the body sent is {}.
     */
    fun ObtenerIngredientes() = enviar("obteneringredientes")

    fun ObtenerConfiguracion() = enviar("obtenerconfiguracion")

    fun ObtenerDireccion(idusuario: Int) = enviar("obtenerdireccion", "idusuario" to idusuario)

    fun ActualizarDireccion(idusuario: Int, calle: String, numero: String, colonia: String, ciudad: String, telefono: String) =
        enviar("actualizardireccion", "idusuario" to idusuario, "calle" to calle, "numero" to numero,
            "colonia" to colonia, "ciudad" to ciudad, "telefono" to telefono)

    fun ObtenerHistorial(idusuario: Int) = enviar("obtenerhistorial", "idusuario" to idusuario)

    fun ListaRecompensas() = enviar("listarecompensas")

    /** orden is a DatosOrden already written as JSON. */
    fun GenerarOrden(orden: String) = post("generarorden", orden)

    /**
     * Int values become JSON numbers and Strings become JSON strings, e.g. ObtenerPuntos(1) posts
     * {"idusuario":1}. A repeated key would keep only its last value.
     */
    private fun enviar(ruta: String, vararg valores: Pair<String, Any>) =
        post(ruta, jacksonObjectMapper().writeValueAsString(mapOf(*valores)))

    private fun post(ruta: String, cuerpo: String): String {
        // The route is appended after a slash, so baseUrl must not end with one.
        val conexion = URL("$baseUrl/$ruta").openConnection() as HttpURLConnection
        try {
            conexion.requestMethod = "POST"
            conexion.doOutput = true
            conexion.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conexion.outputStream.use { it.write(cuerpo.toByteArray(Charsets.UTF_8)) }
            // A refusal still carries the JSON reply with its status and mensaje.
            val respuesta = if (conexion.responseCode < 400) conexion.inputStream else conexion.errorStream
            return respuesta.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            // Runs whether the reply was read or an exception is on its way to the caller.
            conexion.disconnect()
        }
    }
}
