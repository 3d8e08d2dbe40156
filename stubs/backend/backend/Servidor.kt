/*
 * Stand-in for the app's REST backend, which can't be had here: a small working server on this
 * machine that keeps everything in memory, starting from the plain seed file seed.json (branches,
 * categories, products with variations and complements, extra ingredients, rewards, configuration
 * and one account). Every call is a POST to /api/<name> with a JSON body, the way unnamed.CallHandler
 * sends it, and every reply is JSON in the shape of the unnamed data class that the app parses:
 * status 200 on success, another code with a Spanish mensaje otherwise. /img/<anything> serves one
 * plain placeholder image.
 *
 * Points rule: a paid order earns one point for every 10 pesos of its totalpagado (rounded down);
 * a redeemed reward (recompensaOrdenes) costs its puntoscosto.
 */
package backend

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.convertValue
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

class Servidor(puerto: Int = System.getProperty("mangiamos.port")?.toInt() ?: 8089,
               carpeta: File = File(System.getProperty("mangiamos.seed") ?: "stubs/backend")) {

    data class Usuario(val idusuario: Int, val nombre: String, val apellido: String, val email: String,
                       val password: String, var calle: String, var numero: String, var colonia: String,
                       var ciudad: String, var telefono: String, var puntos: Int, val codigoqr: String)

    data class Orden(val idusuario: Int, val fecha: String, val hora: String, val numorden: String,
                             val total: Double, val estado: String)

    private val json = jacksonObjectMapper()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0)
    val url: String get() = "http://localhost:${http.address.port}/api"
    private val datos: JsonNode = json.readTree(File(carpeta, "seed.json").readText()
        .replace("{servidor}", "http://localhost:${http.address.port}"))
    private val usuarios: MutableList<Usuario> = json.convertValue(datos["usuarios"])
    private val ordenes = mutableListOf<Orden>()
    private val imagen = File(carpeta, "placeholder.png").readBytes()

    private val rutas: Map<String, (JsonNode) -> Map<String, Any?>> = mapOf(
        "crearcuenta" to ::crearCuenta, "iniciarsesion" to ::iniciarSesion,
        "recuperarcontrasena" to { c -> if (porEmail(c.texto("email")) != null) ok("Te enviamos un correo para recuperar tu contraseña")
                                        else error(404, "El correo no está registrado") },
        "obtenerpuntos" to { c -> usuario(c) { ok(it.puntos.toString()) } },
        "obtenerdireccion" to { c -> usuario(c, "Usuario no encontrado") { direccion(it, "OK") } },
        "actualizardireccion" to ::actualizarDireccion,
        "obtenerhistorial" to { c -> usuario(c, "Usuario no encontrado", "listaordenes" to emptyList<Any>()) { u ->
            ok("OK") + ("listaordenes" to ordenes.filter { it.idusuario == u.idusuario }.map { json.convertValue<Map<String, Any>>(it) - "idusuario" })
        } },
        "listasucursales" to ::listaSucursales,
        "detallesucursal" to { c -> sucursal(c.int("idsucursal"))?.let { json.convertValue<Map<String, Any?>>(it["detalle"]) + ok("OK") }
                                    ?: error(404, "Sucursal no encontrada") },
        "listacategorias" to ::listaCategorias, "listaproductos" to ::listaProductos,
        "detallesproducto" to ::detallesProducto,
        "obteneringredientes" to { _ -> ok("OK") + ("listaingredientes" to datos["ingredientes"]) },
        "obtenerconfiguracion" to { _ -> ok("OK") + json.convertValue<Map<String, Any?>>(datos["configuracion"]) },
        "listarecompensas" to { _ -> ok("OK") + ("listarecompensa" to datos["recompensas"]) },
        "generarorden" to ::generarOrden
    )

    init {
        http.createContext("/api/") { intercambio ->
            val cuerpo = intercambio.requestBody.use { it.readBytes() }
            val llamada = if (cuerpo.isEmpty()) json.createObjectNode() else json.readTree(cuerpo)
            val ruta = rutas[intercambio.requestURI.path.removePrefix("/api/")]
            val respuesta = ruta?.invoke(llamada) ?: error(404, "Ruta desconocida")
            val bytes = json.writeValueAsBytes(respuesta)
            intercambio.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            intercambio.sendResponseHeaders(respuesta["status"] as Int, bytes.size.toLong())
            intercambio.responseBody.use { it.write(bytes) }
        }
        http.createContext("/img/") { intercambio ->
            intercambio.responseHeaders.add("Content-Type", "image/png")
            intercambio.sendResponseHeaders(200, imagen.size.toLong())
            intercambio.responseBody.use { it.write(imagen) }
        }
    }

    fun iniciar() = apply { http.start() }

    fun detener() = http.stop(0)

    private fun ok(mensaje: String) = mapOf("mensaje" to mensaje, "status" to 200)

    private fun error(status: Int, mensaje: String, vararg vacios: Pair<String, Any>) =
        mapOf("mensaje" to mensaje, "status" to status) + vacios

    private fun JsonNode.texto(campo: String) = this[campo]?.asText()?.trim() ?: ""

    private fun JsonNode.int(campo: String) = this[campo]?.asInt() ?: 0

    private fun porEmail(email: String) = usuarios.firstOrNull { it.email.equals(email, ignoreCase = true) }

    private fun usuario(llamada: JsonNode, mensaje: String = "Usuario no encontrado", vararg vacios: Pair<String, Any>,
                        accion: (Usuario) -> Map<String, Any?>): Map<String, Any?> =
        usuarios.firstOrNull { it.idusuario == llamada.int("idusuario") }?.let(accion) ?: error(404, mensaje, *vacios)

    private fun sucursal(id: Int) = datos["sucursales"].firstOrNull { it["detalle"]["idsucursal"].asInt() == id }

    private fun direccion(u: Usuario, mensaje: String) = ok(mensaje) +
        mapOf("calle" to u.calle, "numero" to u.numero, "colonia" to u.colonia, "ciudad" to u.ciudad, "telefono" to u.telefono)

    private fun crearCuenta(c: JsonNode): Map<String, Any?> {
        val campos = listOf("nombre", "apellido", "calle", "numero", "colonia", "ciudad", "telefono", "email", "password")
        if (campos.any { c.texto(it).isEmpty() }) return error(400, "No puede haber campos vacios")
        if (porEmail(c.texto("email")) != null) return error(409, "El correo ya está registrado")
        val id = (usuarios.maxOfOrNull { it.idusuario } ?: 0) + 1
        usuarios.add(Usuario(id, c.texto("nombre"), c.texto("apellido"), c.texto("email"), c.texto("password"),
            c.texto("calle"), c.texto("numero"), c.texto("colonia"), c.texto("ciudad"), c.texto("telefono"), 0,
            "MGM-$id-" + UUID.randomUUID().toString().take(8)))
        return ok("Cuenta creada con éxito")
    }

    private fun iniciarSesion(c: JsonNode): Map<String, Any?> {
        val u = porEmail(c.texto("email"))?.takeIf { it.password == c.texto("password") }
            ?: return error(401, "Usuario o contraseña incorrectos")
        return direccion(u, "Bienvenido") + mapOf("idusuario" to u.idusuario, "nombre" to u.nombre, "apellido" to u.apellido,
            "email" to u.email, "codigoqr" to u.codigoqr, "token" to UUID.randomUUID().toString())
    }

    private fun actualizarDireccion(c: JsonNode) = usuario(c) { u ->
        u.calle = c.texto("calle"); u.numero = c.texto("numero"); u.colonia = c.texto("colonia")
        u.ciudad = c.texto("ciudad"); u.telefono = c.texto("telefono")
        direccion(u, "Dirección actualizada")
    }

    private fun listaSucursales(c: JsonNode): Map<String, Any?> {
        val busqueda = c.texto("busqueda")
        val lista = datos["sucursales"].map { it["detalle"] }.filter { d ->
            busqueda.isEmpty() || listOf("nombre", "direccion", "ciudad").any { d[it].asText().contains(busqueda, ignoreCase = true) }
        }.map { d -> listOf("direccion", "idsucursal", "latitud", "longitud", "nombre").associateWith { d[it] } }
        return ok("OK") + ("listasucursales" to lista)
    }

    private fun listaCategorias(c: JsonNode): Map<String, Any?> {
        val s = sucursal(c.int("idsucursal")) ?: return error(404, "Sucursal no encontrada")
        val ids = s["categorias"].map { it.asInt() }
        return ok("OK") + mapOf("promocionimagen" to s["promocionimagen"].asText(),
            "listacategorias" to datos["categorias"].filter { it["id"].asInt() in ids })
    }

    private fun listaProductos(c: JsonNode): Map<String, Any?> {
        val s = sucursal(c.int("idsucursal")) ?: return error(404, "Sucursal no encontrada")
        val categoria = c.int("idcategoria")
        if (s["categorias"].none { it.asInt() == categoria }) return error(404, "Categoría no encontrada")
        val lista = datos["productos"].filter { p ->
            p["idcategoria"].asInt() == categoria && p["sucursales"].any { it == s["detalle"]["idsucursal"] }
        }.map { p -> listOf("id", "imagen", "nombre").associateWith { p[it] } }
        return ok("OK") + ("listaproductos" to lista)
    }

    private fun detallesProducto(c: JsonNode): Map<String, Any?> {
        val p = datos["productos"].firstOrNull { it["id"].asInt() == c.int("idproducto") }
            ?: return error(404, "Producto no encontrado", "complementos" to emptyList<Any>(), "variaciones" to emptyList<Any>())
        val complementos = p["complementos"].map { id -> datos["complementos"].first { it["idcomplemento"] == id } }
        return ok("OK") + mapOf("idproducto" to p["id"], "nombre" to p["nombre"], "imagen" to p["imagen"],
            "ingredientes" to p["ingredientes"], "variaciones" to p["variaciones"], "complementos" to complementos)
    }

    private fun generarOrden(c: JsonNode): Map<String, Any?> {
        val u = usuarios.firstOrNull { it.idusuario == c.int("idusuario") } ?: return error(404, "Usuario no encontrado")
        if (sucursal(c.int("idsucursal")) == null) return error(404, "Sucursal no encontrada")
        if (c["productoOrdenes"]?.none { it.int("idproducto") != 0 } != false) return error(400, "La orden no tiene productos")
        val costo = c["recompensaOrdenes"]?.sumOf { r ->
            datos["recompensas"].firstOrNull { it["idrecompensa"].asInt() == r.int("idrecompensa") }?.get("puntoscosto")?.asInt()
                ?: return error(404, "Recompensa no encontrada")
        } ?: 0
        if (costo > u.puntos) return error(400, "No tienes puntos suficientes para la recompensa")
        val total = c["totalpagado"]?.asDouble() ?: 0.0
        u.puntos += (total / 10).toInt() - costo
        val ahora = LocalDateTime.now()
        val folio = "%06d".format(ordenes.size + 1)
        ordenes.add(Orden(u.idusuario, ahora.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")),
            ahora.format(DateTimeFormatter.ofPattern("HH:mm")), folio, total, c.texto("estatus").ifEmpty { "recibido" }))
        return ok("Tu pedido con folio $folio fue recibido")
    }
}

/** Starts the stand-in on this machine (port from -Dmangiamos.port, 8089 by default) until stopped. */
fun main() {
    val servidor = Servidor().iniciar()
    println("Backend stand-in listening at ${servidor.url}")
}
