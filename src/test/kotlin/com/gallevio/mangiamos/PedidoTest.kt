/*
 * Covers the ordering path: the map and branch list, a branch's detail, the choice of service, the
 * delivery address, the category and product lists, and what the back key and a missing backend do
 * on each screen. The order lives in the session as JSON under MiOrden, written by guardarOrden
 * and read back by orden(). Screens get their branch through the Bundles built by extras and
 * sucursalCentro. In the map test, Geocoder is replaced by GeocoderDePrueba so place searches need
 * no device service. The backend here is expected to know three branches: 1 Centro, 2 Polanco
 * (closed) and 3 Coyoacán (no delivery).
 */
package com.gallevio.mangiamos

import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SearchView
import android.widget.Spinner
import android.widget.TableRow
import android.widget.TextView
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.util.Locale
import unnamed.DatosOrden
import unnamed.ProductoOrdenes

class PedidoTest : PruebaApp() {

    /**
     * Serializes the whole order under MiOrden, replacing any order already stored.
     */
    private fun guardarOrden(orden: DatosOrden) =
        sesion.edit().putString("MiOrden", jacksonObjectMapper().writeValueAsString(orden)).commit()

    /**
     * Arguments follow DatosOrden's positional order. Only the branch and tipo vary, and both
     * lists start empty and mutable.
     */
    private fun ordenVacia(idsucursal: Int, tipo: String = "") = DatosOrden(idsucursal, 0, "", "", "", "", "", "", 0.0, "", "", tipo, "",
        0.0, 0.0, arrayListOf(), arrayListOf(), 0.0, 0.0)

    /**
     * Only String, Int and BooleanArray values reach the Bundle; a value of any other type is
     * dropped without error.
     */
    private fun extras(vararg valores: Pair<String, Any>) = Bundle().apply {
        valores.forEach { (clave, valor) ->
            when (valor) {
                is String -> putString(clave, valor)
                is Int -> putInt(clave, valor)
                is BooleanArray -> putBooleanArray(clave, valor)
            }
        }
    }

    @Test
    fun menuAbreElMapaYLosTerminos() {
        val main = abrir(MainActivity::class.java)
        main.findViewById<Button>(R.id.btnBuscar).performClick()
        siguienteEs(MapsActivity::class.java)
        // The ubicacion text on the Menu destination opens the terms screen.
        main.findViewById<TextView>(R.id.ubicacion).performClick()
        siguienteEs(TerminosActivity::class.java)
    }

    /** The device's geocoder: it knows one place and has no answer (IOException) for the rest. */
    @Implements(Geocoder::class)
    class GeocoderDePrueba {
        @Implementation
        fun getFromLocationName(nombre: String, maximo: Int): List<Address> =
            if (nombre == "Zócalo") listOf(Address(Locale.getDefault()).apply { latitude = 19.4326; longitude = -99.1332 })
            else throw IOException("sin servicio de geocodificación")
    }

    @Test
    @Config(shadows = [GeocoderDePrueba::class])
    fun mapaMarcaLasSucursalesBuscaYAbreLaSucursal() {
        val mapa = abrir(MapsActivity::class.java)
        val map = (mapa.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).map
        // The three branch markers come from the backend, in the order it returns them.
        esperar { map.markers.size == 3 }
        assertEquals(listOf("Mangiamos Centro", "Mangiamos Polanco", "Mangiamos Coyoacán"), map.markers.map { it.title })
        assertEquals("Av. Juárez 100", map.markers[0].snippet)
        // Tapping Coyoacán's marker opens its detail, with the branch id passed as a String extra.
        map.tap(map.markers[2])
        val detalle = siguiente()!!
        assertEquals(DetalleRestauranteActivity::class.java.name, detalle.component?.className)
        assertEquals("3", detalle.getStringExtra("id"))
        // A query matching a branch name, here in lower case, adds that branch as a fourth marker.
        mapa.findViewById<SearchView>(R.id.mapFinder).setQuery("coyoacán", true)
        esperar { map.markers.size == 4 }
        assertEquals("Mangiamos Coyoacán", map.markers[3].title)
        // Zócalo matches no branch, so it goes to the geocoder. Its answer becomes the fifth
        // marker and the camera target.
        mapa.findViewById<SearchView>(R.id.mapFinder).setQuery("Zócalo", true)
        assertEquals("Zócalo", map.markers[4].title)
        assertEquals(LatLng(19.4326, -99.1332), map.cameraTarget)
        esperar { map.markers.size == 5 }
        // An empty query asks the user for a place instead of searching.
        mapa.findViewById<SearchView>(R.id.mapFinder).setQuery("", false)
        mapa.searchLocation()
        assertEquals("Escriba un lugar", toast())
        mapa.findViewById<FloatingActionButton>(R.id.floatingMenuButton).performClick()
        siguienteEs(SucursalesActivity::class.java)
    }

    @Test
    fun regresarDelMapaGuardaLaOrdenYAbreElInicio() {
        // The order is removed after the map opens, so the order found after back can only be the
        // one the map kept when it started.
        guardarOrden(ordenVacia(1, "recoger"))
        val mapa = abrir(MapsActivity::class.java)
        sesion.edit().remove("MiOrden").commit()
        mapa.onBackPressed()
        assertEquals("recoger", orden().tipo)
        siguienteEs(MainActivity::class.java)
        assertTrue(mapa.isFinishing)
    }

    @Test
    fun listaDeSucursalesAbreLaElegida() {
        val lista = abrir(SucursalesActivity::class.java).findViewById<ListView>(R.id.listasucursales)
        esperar { lista.adapter?.count == 3 }
        // Row 1 is Polanco, and clicking it passes its id, 2.
        val fila = lista.adapter.getView(1, null, lista)
        assertEquals("Mangiamos Polanco", fila.findViewById<TextView>(R.id.titulotxt).text.toString())
        assertEquals("Av. Presidente Masaryk 310", fila.findViewById<TextView>(R.id.subtitulotxt).text.toString())
        lista.performItemClick(fila, 1, 1)
        assertEquals("2", siguiente()!!.getStringExtra("id"))
    }

    /**
     * Waits for the status text, which is filled once the branch detail has loaded.
     */
    private fun detalle(id: String): DetalleRestauranteActivity = abrir(DetalleRestauranteActivity::class.java, extras("id" to id)).also {
        esperar { it.findViewById<TextView>(R.id.statusSucursal).text.isNotEmpty() }
    }

    private fun icono(actividad: DetalleRestauranteActivity, id: Int) = shadowOf(actividad.findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun detalleDeSucursalMuestraHorarioServiciosYEmpiezaLaOrden() {
        // An empty MiOrden must not stop the order button from starting a new order.
        sesion.edit().putString("MiOrden", "").commit()
        val actividad = detalle("1")
        assertEquals("ABIERTO", actividad.findViewById<TextView>(R.id.statusSucursal).text.toString())
        assertEquals("12:00 - 22:00", actividad.findViewById<TextView>(R.id.hrLunes).text.toString())
        assertEquals("13:00 - 21:00", actividad.findViewById<TextView>(R.id.hrDomingo).text.toString())
        assertEquals("Ciudad de México", actividad.findViewById<TextView>(R.id.ciudad).text.toString())
        assertEquals(R.drawable.icon_check_on, icono(actividad, R.id.checkDomicilio))
        actividad.findViewById<View>(R.id.btnLlamar).performClick()
        // Calling and directions are handed to other apps as tel: and geo: URIs built from the
        // branch's phone, coordinates and name.
        assertEquals("tel:5551234567", siguiente()!!.data.toString())
        actividad.findViewById<View>(R.id.btnLlegar).performClick()
        assertEquals("geo:19.4326,-99.1332?q=19.4326,-99.1332(Mangiamos Centro)", siguiente()!!.data.toString())
        val pedir = actividad.findViewById<Button>(R.id.btnPedido)
        assertTrue(pedir.isEnabled)
        pedir.performClick()
        // Ordering stores the branch in a new order and the branch's payment key as
        // stripeSucursal.
        assertEquals(1, orden().idsucursal)
        assertEquals("pk_test_centro", sesion.getString("stripeSucursal", ""))
        val tipo = siguiente()!!
        assertEquals(TipoPedidoActivity::class.java.name, tipo.component?.className)
        // The four service flags travel to the service screen as a BooleanArray.
        assertEquals(listOf(true, true, true, true), tipo.getBooleanArrayExtra("serviciosActivos")!!.toList())
        assertEquals("Mangiamos Centro", tipo.getStringExtra("nombre"))
    }

    @Test
    fun detalleCerradoNoDejaPedirYSinServicioLoMarcaApagado() {
        val cerrada = detalle("2")
        assertEquals("CERRADO", cerrada.findViewById<TextView>(R.id.statusSucursal).text.toString())
        // A closed branch disables ordering.
        assertFalse(cerrada.findViewById<Button>(R.id.btnPedido).isEnabled)
        val sinEnvio = detalle("3")
        // Branch 3 lacks delivery, so its delivery icon is off while drive-thru stays on.
        assertEquals(R.drawable.icon_check_off, icono(sinEnvio, R.id.checkDomicilio))
        assertEquals(R.drawable.icon_check_on, icono(sinEnvio, R.id.checkDrive))
    }

    @Test
    fun pedirEnLaMismaSucursalConservaLaOrdenYEnOtraEmpiezaUnaNueva() {
        val conProducto = ordenVacia(3).apply { productoOrdenes!!.add(ProductoOrdenes(3, 1, 4, 150.0, "", "", "")) }
        guardarOrden(conProducto)
        // The stored order is for the same branch, so its product stays.
        detalle("3").findViewById<Button>(R.id.btnPedido).performClick()
        assertEquals(1, orden().productoOrdenes!!.size)
        // A different branch replaces the order with an empty one for branch 1.
        detalle("1").findViewById<Button>(R.id.btnPedido).performClick()
        assertEquals(1, orden().idsucursal)
        assertEquals(0, orden().productoOrdenes!!.size)
    }

    /**
     * Stores an empty order for branch 3, then opens the service screen with the given flags.
     */
    private fun tipoPedido(servicios: BooleanArray): TipoPedidoActivity {
        guardarOrden(ordenVacia(3))
        return abrir(TipoPedidoActivity::class.java, extras("id" to "3", "nombre" to "Mangiamos Coyoacán",
            "direccion" to "Calle Carrillo Puerto 45", "serviciosActivos" to servicios))
    }

    @Test
    fun tipoDePedidoOcultaServiciosYGuardaElTipo() {
        // Flags true, true, false, false hide the delivery and eat-in rows. Each row that is
        // clicked, hidden or not, stores its tipo and opens branch 3's categories.
        val actividad = tipoPedido(booleanArrayOf(true, true, false, false))
        assertEquals(View.GONE, actividad.findViewById<TableRow>(R.id.btnEnvio).visibility)
        assertEquals(View.GONE, actividad.findViewById<TableRow>(R.id.btnComer).visibility)
        assertEquals(View.VISIBLE, actividad.findViewById<TableRow>(R.id.btnDrive).visibility)
        for ((fila, tipo) in listOf(R.id.btnDrive to "drivethru", R.id.btnRecoger to "recoger", R.id.btnComer to "comerahi")) {
            actividad.findViewById<TableRow>(fila).performClick()
            assertEquals(tipo, orden().tipo)
            val categorias = siguiente()!!
            assertEquals(MenuCategoriaProductosActivity::class.java.name, categorias.component?.className)
            assertEquals("3", categorias.getStringExtra("id"))
        }
    }

    @Test
    fun aDomicilioPideSesionYLaDireccionRegresaSinFallar() {
        val sinSesion = tipoPedido(booleanArrayOf(true, true, true, true))
        // Delivery without a session only shows the toast and starts nothing.
        sinSesion.findViewById<TableRow>(R.id.btnEnvio).performClick()
        assertEquals("Debe iniciar sesión primero", toast())
        assertEquals(null, siguiente())
        sesionDeAna()
        val actividad = tipoPedido(booleanArrayOf(true, true, true, false))
        actividad.findViewById<TableRow>(R.id.btnEnvio).performClick()
        assertEquals("servicioadomicilio", orden().tipo)
        val direccion = siguiente()!!
        assertEquals(ConfirmarDireccionEnvioActivity::class.java.name, direccion.component?.className)
        // The address screen is built from the started intent. Back must return to the service
        // screen with the same flags, so the fourth flag, false here, keeps eat-in hidden.
        val confirmar = org.robolectric.Robolectric.buildActivity(ConfirmarDireccionEnvioActivity::class.java, direccion).setup().get()
        confirmar.onBackPressed()
        val regreso = org.robolectric.Robolectric.buildActivity(TipoPedidoActivity::class.java, siguiente()).setup().get()
        assertEquals(View.GONE, regreso.findViewById<TableRow>(R.id.btnComer).visibility)
    }

    @Test
    fun confirmarDireccionLlenaElFormularioYLaGuardaEnLaOrden() {
        sesionDeAna()
        sesion.edit().putString("MiOrden", "").commit()
        // A first visit with an empty MiOrden must not crash; the delivery order is stored only
        // for the second visit.
        abrir(ConfirmarDireccionEnvioActivity::class.java, extras("id" to "1", "nombre" to "Mangiamos Centro", "direccion" to "Av. Juárez 100"))
        guardarOrden(ordenVacia(1, "servicioadomicilio"))
        val actividad = abrir(ConfirmarDireccionEnvioActivity::class.java, extras("id" to "1", "nombre" to "Mangiamos Centro", "direccion" to "Av. Juárez 100"))
        val calle = actividad.findViewById<TextInputEditText>(R.id.calle)
        // The form fills from Ana's saved address. The confirmed values, including the edited
        // street, go into the order's envio fields.
        esperar { calle.text.toString() == "Av. Reforma" }
        calle.setText("Durango")
        actividad.findViewById<Button>(R.id.btnConfirmar).performClick()
        assertEquals("Durango", orden().enviocalle)
        assertEquals("222", orden().envionumero)
        assertEquals("5550001111", orden().enviotelefono)
        // Confirming moves on with the same branch id.
        assertEquals("1", siguiente()!!.getStringExtra("id"))
    }

    /**
     * Only TableRow children count as rows; the container may also hold other views.
     */
    private fun filas(contenedor: LinearLayout) = (0 until contenedor.childCount).map { contenedor.getChildAt(it) }.filterIsInstance<TableRow>()

    /**
     * The row's name is the first TextView inside its second child, a LinearLayout.
     */
    private fun textoDe(fila: TableRow) = fila.buscar(TextView::class.java).let { _ ->
        ((fila.getChildAt(1) as LinearLayout).getChildAt(0) as TextView).text.toString()
    }

    @Test
    fun categoriasMuestranFilasYBannerYAbrenLosProductos() {
        val actividad = abrir(MenuCategoriaProductosActivity::class.java, extras("id" to "1", "nombre" to "Mangiamos Centro", "direccion" to "Av. Juárez 100"))
        val contenedor = actividad.findViewById<LinearLayout>(R.id.linearLayout)
        // Branch 1 shows a banner and three categories. Pizzas, in row 1, passes category id 2.
        esperar { filas(contenedor).size == 3 }
        assertEquals(listOf("Pastas", "Pizzas", "Bebidas"), filas(contenedor).map { textoDe(it) })
        assertEquals(View.VISIBLE, actividad.findViewById<View>(R.id.imgBanner).visibility)
        filas(contenedor)[1].performClick()
        val productos = siguiente()!!
        assertEquals(ElegirProductoActivity::class.java.name, productos.component?.className)
        assertEquals(2, productos.getIntExtra("idCategoria", 0))
        // Branch 3 is expected to have no promotion image, so its banner is hidden.
        val sinBanner = abrir(MenuCategoriaProductosActivity::class.java, extras("id" to "3", "nombre" to "Mangiamos Coyoacán", "direccion" to ""))
        esperar { filas(sinBanner.findViewById(R.id.linearLayout)).size == 3 }
        assertEquals(View.GONE, sinBanner.findViewById<View>(R.id.imgBanner).visibility)
    }

    @Test
    fun productosMuestranFilasYAbrenElProducto() {
        val actividad = abrir(ElegirProductoActivity::class.java, extras("id" to "2", "nombre" to "Mangiamos Polanco", "direccion" to "", "idCategoria" to 2))
        val contenedor = actividad.findViewById<LinearLayout>(R.id.linearLayout)
        esperar { filas(contenedor).size == 2 }
        // Category 2 at branch 2 lists two pizzas. Row 1 opens product 4 and carries the category
        // along.
        assertEquals(listOf("Pizza Margarita", "Pizza Pepperoni"), filas(contenedor).map { textoDe(it) })
        filas(contenedor)[1].performClick()
        val producto = siguiente()!!
        assertEquals(DetalleProductoActivity::class.java.name, producto.component?.className)
        assertEquals(4, producto.getIntExtra("idproducto", 0))
        assertEquals(2, producto.getIntExtra("idCategoria", 0))
    }

    /**
     * Extras enough for any screen on the path: branch 1, category 2, product 3 and all four
     * services. A new Bundle is built on each read.
     */
    private val sucursalCentro get() = extras("id" to "1", "nombre" to "Mangiamos Centro", "direccion" to "Av. Juárez 100",
        "idCategoria" to 2, "idproducto" to 3, "serviciosActivos" to booleanArrayOf(true, true, true, true))

    @Test
    fun teclaAtrasRegresaUnaSolaVez() {
        // A stored order for branch 1 lets the screens that read MiOrden open.
        guardarOrden(ordenVacia(1))
        mapOf(MapsActivity::class.java to MainActivity::class.java, SucursalesActivity::class.java to MainActivity::class.java,
            HistorialActivity::class.java to MainActivity::class.java, DetalleRestauranteActivity::class.java to MapsActivity::class.java,
            TipoPedidoActivity::class.java to DetalleRestauranteActivity::class.java,
            ConfirmarDireccionEnvioActivity::class.java to TipoPedidoActivity::class.java,
            MenuCategoriaProductosActivity::class.java to MainActivity::class.java,
            ElegirProductoActivity::class.java to MenuCategoriaProductosActivity::class.java,
            DetalleProductoActivity::class.java to ElegirProductoActivity::class.java).forEach { (pantalla, anterior) ->
            // What the screen itself started on opening (the map asks for the location) is left aside.
            teclaAtras(abrir(pantalla, sucursalCentro).also { generateSequence { siguiente() }.count() })
            // Back must start exactly the listed screen and nothing more. The screen's name labels
            // any failure.
            siguienteEs(anterior)
            assertEquals(pantalla.simpleName, null, siguiente())
        }
    }

    @Test
    fun sinServidorLasPantallasLoDicen() {
        sesionDeAna()
        guardarOrden(ordenVacia(1))
        sinServidor()
        listOf(MapsActivity::class.java, SucursalesActivity::class.java, DetalleRestauranteActivity::class.java,
            ConfirmarDireccionEnvioActivity::class.java, ElegirProductoActivity::class.java, DetalleProductoActivity::class.java,
            HistorialActivity::class.java, EditarDireccionActivity::class.java).forEach { pantalla ->
            ShadowToast.reset()
            // Toasts are reset before each screen, so the wait can only end on that screen's own
            // failure toast.
            abrir(pantalla, sucursalCentro)
            esperarToast("Ocurrio un error, intente de nuevo")
        }
        ShadowToast.reset()
        // The Rewards destination, opened with Ana's session, must show the same failure toast.
        abrirDestino(R.id.nav_recompensas)
        esperarToast("Ocurrio un error, intente de nuevo")
    }
}
