/*
 * Robolectric tests of the product screen and of the "my order" drawer screen, run against the
 * backend server that PruebaApp starts. Each test first writes a DatosOrden into SessionInfo
 * "MiOrden" with guardarOrden, and usually an account with sesionDeAna. It then drives the views
 * and reads back the saved order with orden() and the next started screen with siguiente(). The
 * numbers in the asserts are the price and total rules: variation, complement and ingredient
 * surcharges times the quantity, a 5 peso app fee, the reward discount, the delivery fee and 16%
 * IVA.
 */
package com.gallevio.mangiamos

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.Spinner
import android.widget.TextView
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Locale
import unnamed.DatosOrden
import unnamed.ListaPedidosHandler
import unnamed.ProductoOrdenes

class ProductoYOrdenTest : PruebaApp() {

    /**
     * Writes the JSON with commit(), a synchronous write, so the activity opened next already
     * reads this order; tipo is the order type ("recoger" or "servicioadomicilio") and lineas
     * become its product lines.
     */
    private fun guardarOrden(tipo: String, vararg lineas: ProductoOrdenes) = sesion.edit().putString("MiOrden",
        jacksonObjectMapper().writeValueAsString(DatosOrden(1, 0, "", "", "", "", "", "", 0.0, "", "", tipo, "", 0.0, 0.0,
            arrayListOf(*lineas), arrayListOf(), 0.0, 0.0))).commit()

    /** The product screen as the product list leaves it: branch 1, pizzas, Pizza Margarita. */
    private fun producto(): DetalleProductoActivity {
        val extras = Bundle().apply {
            putString("id", "1"); putString("nombre", "Mangiamos Centro"); putString("direccion", "Av. Juárez 100")
            putInt("idCategoria", 2); putInt("idproducto", 3)
        }
        // Blocks until the background loads have filled the 4 extra-ingredient cells and shown the
        // base price of 150.0, so later taps hit real cells.
        return abrir(DetalleProductoActivity::class.java, extras).also { actividad ->
            esperar { actividad.findViewById<GridView>(R.id.gridIngExtras).adapter?.count == 4 &&
                    actividad.findViewById<TextView>(R.id.precio_complementos).text.toString() == "150.0" }
        }
    }

    private fun precio(actividad: DetalleProductoActivity) = actividad.findViewById<TextView>(R.id.precio_complementos).text.toString()

    /** A finger on the cell that the grid shows at that position. */
    private fun tocarCelda(grid: GridView, posicion: Int) = grid.performItemClick(grid.getChildAt(posicion)!!, posicion, posicion.toLong())

    private fun elegirGrande(actividad: DetalleProductoActivity) {
        actividad.findViewById<Spinner>(R.id.variacion).setSelection(1)
        // Spinner position 1 is the large size, which raises the base price from 150 to 190; the
        // wait lets the change reach the price view.
        esperar { precio(actividad) == "190.0" }
    }

    @Test
    fun productoSumaVariacionComplementosMitadIngredientesYCantidad() {
        sesionDeAna()
        guardarOrden("recoger")
        val actividad = producto()
        assertEquals("Pizza Margarita", actividad.findViewById<TextView>(R.id.nombre).text.toString())
        elegirGrande(actividad)
        val complementos = actividad.findViewById<GridView>(R.id.gridExtras)
        // Complement cell 2 opens a list dialog, and item 1 picks the other pizza half, adding 20:
        // 190 + 20 = 210.
        tocarCelda(complementos, 2)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("Pizza con mitad de Pizza Pepperoni", actividad.findViewById<TextView>(R.id.txtMixta).text.toString())
        assertEquals("210.0", precio(actividad))
        // Extra ingredient cell 3 adds another 20: 210 + 20 = 230; doubling the quantity then
        // gives 460.
        tocarCelda(actividad.findViewById(R.id.gridIngExtras), 3)
        assertEquals("230.0", precio(actividad))
        actividad.findViewById<Button>(R.id.btnMas).performClick()
        assertEquals("460.0", precio(actividad))
        // Two decrements from 2 leave the quantity at 1, so it never drops below 1, and the price
        // returns to 230.
        actividad.findViewById<Button>(R.id.btnMenos).performClick()
        actividad.findViewById<Button>(R.id.btnMenos).performClick()
        assertEquals("1", actividad.findViewById<Button>(R.id.cantidad).text.toString())
        assertEquals("230.0", precio(actividad))
        val idioma = Locale.getDefault()
        // Under a decimal-comma locale the line must still be saved with total 230.0 and not fail
        // to parse.
        Locale.setDefault(Locale("es", "ES")) // a decimal comma
        actividad.findViewById<Button>(R.id.btnAgregar).performClick()
        Locale.setDefault(idioma)
        assertEquals("Producto agregado a tu orden", toast())
        val linea = orden().productoOrdenes!!.single()
        // The saved line holds product 3, quantity 1 and the large variation id 5. Complements and
        // extras are saved as concatenated ids ("12"), and the half-pizza text goes into
        // comentario with a leading space.
        assertEquals(listOf(3, 1, 5), listOf(linea.idproducto, linea.cantidad, linea.idvariacion))
        assertEquals(230.0, linea.total, 0.001)
        assertEquals("12", linea.complementos)
        assertEquals("12", linea.ingredientesextras!!.trim())
        assertEquals(" Pizza con mitad de Pizza Pepperoni", linea.comentario)
        siguienteEs(MenuCategoriaProductosActivity::class.java)
    }

    @Test
    fun quitarComplementosYRepetirProductoYVariacionReemplazaLaLinea() {
        sesionDeAna()
        guardarOrden("recoger")
        producto().apply {
            // Tapping the same complement twice selects and then deselects it, so the price stays
            // 150.
            tocarCelda(findViewById(R.id.gridExtras), 0)
            tocarCelda(findViewById(R.id.gridExtras), 0)
            assertEquals("150.0", precio(this))
            findViewById<Button>(R.id.btnAgregar).performClick()
        }
        // Three adds of product 3: small with no complements, then large, then large with
        // complement 1. Only two lines remain, variation 4 with "" and variation 5 with "1", so
        // the same product and variation replaces its line instead of adding one.
        producto().apply { elegirGrande(this); findViewById<Button>(R.id.btnAgregar).performClick() }
        producto().apply { elegirGrande(this); tocarCelda(findViewById(R.id.gridExtras), 0); findViewById<Button>(R.id.btnAgregar).performClick() }
        val lineas = orden().productoOrdenes!!
        assertEquals(listOf(4, 5), lineas.map { it.idvariacion })
        assertEquals(listOf("", "1"), lineas.map { it.complementos })
    }

    @Test
    fun agregarSinSesionLaPide() {
        guardarOrden("recoger")
        val actividad = producto()
        // No session was written, so adding is refused and the order keeps zero lines.
        actividad.findViewById<Button>(R.id.btnAgregar).performClick()
        assertEquals("Necesitas iniciar sesión para poder crear una orden.", toast())
        assertEquals(0, orden().productoOrdenes!!.size)
    }

    private fun miOrden(): MainActivity {
        sesionDeAna()
        // The branch name and address shown in txtSucursal come from these session keys.
        sesion.edit().putString("nombreSucursal", "Mangiamos Centro").putString("direccionSuc", "Av. Juárez 100").commit()
        // Waits for either outcome of loading: a total, or the empty-order image.
        return abrirDestino(R.id.nav_miorden).also { main ->
            esperar { main.findViewById<TextView>(R.id.txtTotal).text.isNotEmpty() || main.findViewById<View>(R.id.imgOrdenVacia).visibility == View.VISIBLE }
        }
    }

    private fun total(main: MainActivity) = main.findViewById<TextView>(R.id.txtTotal).text.toString()

    /**
     * Line totals used by the order tests: pizza 210 + lasagna 120 = 330 subtotal.
     */
    private val pizza = ProductoOrdenes(3, 1, 5, 210.0, "12", " 12 ", "Pizza con mitad de Pizza Pepperoni")
    private val lasana = ProductoOrdenes(1, 1, 1, 120.0, "1", "", "")

    @Test
    fun miOrdenMuestraLineasTotalesBorraYProcedeAlPago() {
        guardarOrden("recoger", pizza, lasana)
        val main = miOrden()
        // (330 + 5) × 1.16 = 388.60. txtTotal2 is the delivery fee, 0 for pickup, and a pickup
        // order shows N/A as the delivery address.
        assertEquals("388.60", total(main))
        assertEquals("0.0", main.findViewById<TextView>(R.id.txtTotal2).text.toString())
        assertEquals("Mangiamos Centro, Av. Juárez 100", main.findViewById<TextView>(R.id.txtSucursal).text.toString())
        assertEquals("N/A", main.findViewById<TextView>(R.id.txtDireccionEnvio).text.toString())
        val grid = main.findViewById<GridView>(R.id.gridView)
        // Builds row 0 straight from the adapter; its product name arrives from the server, hence
        // the wait.
        val fila = grid.adapter.getView(0, null, grid)
        esperar { fila.findViewById<TextView>(R.id.txtNombre).text.toString() == "Pizza Margarita" }
        // Names of the selected variation, complements and extras first, then the comment on its
        // own line.
        assertEquals("Grande / Mitad y mitad, Queso extra\nPizza con mitad de Pizza Pepperoni", fila.findViewById<TextView>(R.id.txtIngredientes).text.toString())
        assertEquals("(x1)", fila.findViewById<TextView>(R.id.txtCantidad).text.toString())
        // Tapping a row asks for confirmation; the positive button removes the line and saves the
        // order again.
        grid.performItemClick(fila, 0, 0)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        esperarToast("Se elimino el producto Pizza Margarita de su orden")
        // (120 + 5 de la app) + 16% de IVA
        assertEquals("145.00", total(main))
        assertEquals(listOf(1), orden().productoOrdenes!!.map { it.idproducto })
        // The stored totalpagado follows the shown total: (120 + 5) × 1.16 = 145.
        assertEquals(145.0, orden().totalpagado, 0.001)
        // The notes are copied into the order when the order button is pressed, just before the
        // payment screen opens.
        main.findViewById<EditText>(R.id.txtObservaciones).setText("Sin cebolla")
        main.findViewById<Button>(R.id.btnPedido).performClick()
        assertEquals("Sin cebolla", orden().observaciones)
        siguienteEs(RealizarPago::class.java)
    }

    @Test
    fun miOrdenAplicaElDescuentoYElEnvio() {
        // A "descuento" reward of 10 in the session becomes a 10% discount on the product
        // subtotal.
        sesion.edit().putString("tipoRecompensa", "descuento").putInt("cantidadRecompensa", 10).commit()
        guardarOrden("servicioadomicilio", pizza, lasana)
        val main = miOrden()
        // (330 - 10% + 5 de la app + 30 de envío) + 16% de IVA
        assertEquals("385.12", total(main))
        // Delivery orders show a fee of 30 in txtTotal2.
        assertEquals("30.0", main.findViewById<TextView>(R.id.txtTotal2).text.toString())
    }

    @Test
    fun miOrdenRechazaUnaOrdenVaciaYUnEnvioMenorA150() {
        guardarOrden("recoger")
        val vacia = miOrden()
        assertEquals(View.VISIBLE, vacia.findViewById<View>(R.id.imgOrdenVacia).visibility)
        // Gives the grid an empty ListaPedidosHandler, so the order button meets an adapter with
        // no rows.
        vacia.findViewById<GridView>(R.id.gridView).adapter = ListaPedidosHandler(contexto, arrayListOf(), arrayListOf())
        vacia.findViewById<Button>(R.id.btnPedido).performClick()
        assertEquals("Debes agregar productos a tu orden para proceder", toast())
        // One 25 peso line for delivery, under the 150 peso minimum.
        guardarOrden("servicioadomicilio", ProductoOrdenes(6, 1, 10, 25.0, "", "", ""))
        val poca = miOrden()
        poca.findViewById<Button>(R.id.btnPedido).performClick()
        assertEquals("El pedido debe ser mayor a 150 pesos para el servicio a domicilio", toast())
        // Neither refusal started another screen.
        assertEquals(null, siguiente())
    }
}
