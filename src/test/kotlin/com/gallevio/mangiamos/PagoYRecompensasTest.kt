/*
 * Covers payment and rewards. ordenPorPagar stores the serialized order and the branch key that
 * RealizarPago reads. pagar fills and submits the card form, and historial and puntos query the
 * backend directly to check what a payment left behind. A payment is expected to go through only
 * after Stripe.aprobarPagos is set to true. RespuestaPago is tested from its extras alone, and the
 * Rewards destination through its two tabs, which pestana reaches via the nav host's fragment
 * managers.
 */
package com.gallevio.mangiamos

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.viewpager.widget.ViewPager
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import com.stripe.android.Stripe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import unnamed.CallHandler
import unnamed.DatosOrden
import unnamed.Historial
import unnamed.ProductoOrdenes
import unnamed.Puntos
import unnamed.RecompensaOrdenes

class PagoYRecompensasTest : PruebaApp() {

    /** The order as My order leaves it for the payment: Ana at branch 1, one pizza, 388.60 to pay. */
    private fun ordenPorPagar(vararg recompensas: RecompensaOrdenes) {
        // Ana, user 1, must be in the session because the order, the history and the points all
        // refer to her.
        sesionDeAna()
        val orden = DatosOrden(1, 1, "", "", "", "", "", "Sin cebolla", 388.6, "", "", "recoger", "", 0.0, 0.0,
            arrayListOf(ProductoOrdenes(3, 1, 5, 210.0, "12", "", "")), arrayListOf(*recompensas), 53.6, 0.0)
        // The order is stored as JSON under MiOrden, the key the result screen clears after a
        // success.
        sesion.edit().putString("MiOrden", jacksonObjectMapper().writeValueAsString(orden))
            .putString("stripeSucursal", "pk_test_centro").commit()
    }

    private fun campo(pago: RealizarPago, id: Int) = pago.findViewById<TextInputEditText>(id)

    /**
     * Clears the field, then appends one digit at a time so the card formatting runs on each
     * keystroke, as it would from a keyboard.
     */
    private fun teclear(pago: RealizarPago, digitos: String) = campo(pago, R.id.txtCard).apply {
        setText("")
        digitos.forEach { text!!.append(it) }
    }

    /**
     * Reads the right-hand compound drawable, the brand icon, as the resource it was created from.
     */
    private fun marca(pago: RealizarPago) = shadowOf(campo(pago, R.id.txtCard).compoundDrawables[2]).createdFromResId

    /**
     * Fills number, month 12 and year 30. Only the cvv can be varied.
     */
    private fun pagar(pago: RealizarPago, cvv: String = "123") {
        teclear(pago, "4242424242424242")
        campo(pago, R.id.txtMes).setText("12")
        campo(pago, R.id.txtYear).setText("30")
        campo(pago, R.id.txtCvv).setText(cvv)
        pago.findViewById<Button>(R.id.btnPagar).performClick()
    }

    /**
     * Reads Ana's orders from the backend without going through any screen.
     */
    private fun historial() = jacksonObjectMapper().readValue<Historial>(CallHandler().ObtenerHistorial(1)).listaordenes

    private fun puntos() = jacksonObjectMapper().readValue<Puntos>(CallHandler().ObtenerPuntos(1)).mensaje

    @Test
    fun pagoAgrupaLaTarjetaYEligeLaMarca() {
        ordenPorPagar()
        val pago = abrir(RealizarPago::class.java)
        // Sixteen digits show as four groups of four with the Visa icon. The icon also changes for
        // the Mastercard and American Express digit strings below.
        assertEquals("4242 4242 4242 4242", teclear(pago, "4242424242424242").text.toString())
        assertEquals(R.drawable.visa_card_on, marca(pago))
        teclear(pago, "5105105105105100")
        assertEquals(R.drawable.mastercard_card_on, marca(pago))
        teclear(pago, "371449635398431")
        assertEquals(R.drawable.american_card_on, marca(pago))
    }

    @Test
    fun pagoUsaLaTarjetaGuardadaYPideTodosLosCampos() {
        ordenPorPagar()
        // Writes card_data in the format the card screen saves, so the form opens filled. The CVV
        // is still empty, so the click must be refused.
        contexto.openFileOutput("card_data", 0).use { it.write("Ana López,4242 4242 4242 4242,12,30".toByteArray()) }
        val pago = abrir(RealizarPago::class.java)
        assertEquals("Ana López", pago.findViewById<TextView>(R.id.txtTitular).text.toString())
        assertEquals("4242 4242 4242 4242", campo(pago, R.id.txtCard).text.toString())
        assertEquals("30", campo(pago, R.id.txtYear).text.toString())
        pago.findViewById<Button>(R.id.btnPagar).performClick()
        assertEquals("Llene todos los campos", toast())
    }

    @Test
    fun pagoNoAprobadoNoEnviaLaOrden() {
        ordenPorPagar()
        // aprobarPagos is left unset, so the payment is refused: no result screen starts and the
        // backend records no order.
        pagar(abrir(RealizarPago::class.java))
        esperarToast("Ocurrio un error, verifique la información ingresada")
        assertEquals(null, siguiente())
        assertTrue(historial().isEmpty())
    }

    @Test
    fun pagoAprobadoEnviaLaOrdenYMuestraElResultado() {
        ordenPorPagar()
        Stripe.aprobarPagos = true
        pagar(abrir(RealizarPago::class.java))
        var resultado: android.content.Intent? = null
        // The first non-null started intent is kept in resultado for the checks below.
        esperar { siguiente()?.also { resultado = it } != null }
        assertEquals(RespuestaPago::class.java.name, resultado!!.component?.className)
        assertEquals(200, resultado!!.getIntExtra("statusPedido", 0))
        assertEquals("Tu pedido con folio 000001 fue recibido", resultado!!.getStringExtra("responsePedido"))
        val pedido = historial().single()
        assertEquals("pagado", pedido.estado)
        assertEquals(388.6, pedido.total, 0.001)
        // 288 is Ana's 250 points plus 38 for this 388.60 order.
        assertEquals("288", puntos())
        // With the backend gone, the same payment ends in the generic failure toast and the
        // spinner is hidden.
        sinServidor()
        val sinRespuesta = abrir(RealizarPago::class.java)
        pagar(sinRespuesta)
        esperarToast("Ocurrio un error, intente de nuevo")
        assertEquals(View.GONE, sinRespuesta.findViewById<View>(R.id.loading).visibility)
    }

    private fun resultado(status: Int, mensaje: String): RespuestaPago {
        ordenPorPagar()
        // A discount reward is stored as well, so the success case can show that it gets cleared.
        sesion.edit().putString("tipoRecompensa", "descuento").putInt("cantidadRecompensa", 10).commit()
        val extras = Bundle().apply { putInt("statusPedido", status); putString("responsePedido", mensaje) }
        return abrir(RespuestaPago::class.java, extras)
    }

    @Test
    fun resultadoExitosoLimpiaLaOrdenYLaRecompensa() {
        val actividad = resultado(200, "Tu pedido con folio 000001 fue recibido")
        assertEquals(R.drawable.icon_success, shadowOf(actividad.findViewById<ImageView>(R.id.imgIcon).drawable).createdFromResId)
        assertEquals("Pedido realizado con éxito", actividad.findViewById<TextView>(R.id.txtPedido).text.toString())
        assertFalse(sesion.contains("MiOrden"))
        // A success clears both the order and the chosen reward.
        assertFalse(sesion.contains("tipoRecompensa"))
    }

    @Test
    fun resultadoFallidoMuestraElMensajeYConservaLaOrden() {
        val actividad = resultado(400, "La orden no tiene productos")
        assertEquals(R.drawable.icon_wrong, shadowOf(actividad.findViewById<ImageView>(R.id.imgIcon).drawable).createdFromResId)
        assertEquals("Ups! Algo salió mal", actividad.findViewById<TextView>(R.id.txtPedido).text.toString())
        assertEquals("La orden no tiene productos", actividad.findViewById<TextView>(R.id.txtMensaje).text.toString())
        // A failure keeps the order so it can be paid again.
        assertTrue(sesion.contains("MiOrden"))
    }

    @Test
    fun recompensasSinSesionOfrecenElLogin() {
        val main = abrirDestino(R.id.nav_recompensas)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.LoggedOffView).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.LoggedInView).visibility)
    }

    /**
     * The Rewards destination holds a pager whose tab fragments live in the child manager of the
     * nav host's only fragment. T picks the single tab fragment of that type.
     */
    private inline fun <reified T : Fragment> pestana(main: MainActivity): T {
        val navHost = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        return navHost.childFragmentManager.fragments.single().childFragmentManager.fragments.filterIsInstance<T>().single()
    }

    @Test
    fun recompensasMuestranPuntosYCanjeanUnDescuentoQueSePaga() {
        ordenPorPagar()
        val main = abrirDestino(R.id.nav_recompensas)
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Puntos", "Recompensas"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val puntos = pestana<TabPuntosFragment>(main).requireView()
        assertEquals("250", puntos.findViewById<TextView>(R.id.txtPuntos).text.toString())
        puntos.findViewById<Button>(R.id.btnCanjear).performClick()
        // Canjear switches the pager to the second tab.
        assertEquals(1, main.findViewById<ViewPager>(R.id.pager).currentItem)
        val lista = pestana<TabRecompensasFragment>(main).requireView().findViewById<GridView>(R.id.gridView)
        esperar { lista.childCount == 3 }
        assertEquals(listOf("100", "150", "400"), (0 until 3).map { lista.getChildAt(it).findViewById<TextView>(R.id.txtPts).text.toString() })
        // With 250 points the 400-point reward is out of reach, so no dialog opens. The 100-point
        // reward at position 0 then asks for confirmation.
        lista.performItemClick(lista.getChildAt(2), 2, 2)
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        lista.performItemClick(lista.getChildAt(0), 0, 0)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After confirming, the test waits for txtTotal to fill before checking the session. The
        // total works out as 210 − 21 = 189, + 5 = 194, × 1.16 = 225.04.
        esperar { main.findViewById<TextView>(R.id.txtTotal)?.text?.isNotEmpty() == true }
        assertEquals("descuento", sesion.getString("tipoRecompensa", ""))
        assertEquals("10% de descuento", sesion.getString("descRecompensa", ""))
        assertEquals(10, sesion.getInt("cantidadRecompensa", 0))
        // The redeemed reward, id 1, is added to the stored order's reward list.
        assertEquals(listOf(1), orden().recompensaOrdenes!!.map { it.idrecompensa })
        // (210 - 10% + 5 de la app) + 16% de IVA
        assertEquals("225.04", main.findViewById<TextView>(R.id.txtTotal).text.toString())
        main.findViewById<Button>(R.id.btnPedido).performClick()
        Stripe.aprobarPagos = true
        // The RealizarPago intent started by btnPedido is built into a real activity, so the order
        // with its reward is the one paid.
        val pago = Robolectric.buildActivity(RealizarPago::class.java, siguiente()).setup().get()
        pagar(pago)
        // The points fall to 150 for the 100-point reward and rise by 22 for the 225.04 paid,
        // giving 172 in both the session and the server.
        esperar { sesion.getString("puntos", "") == "172" }
        siguienteEs(RespuestaPago::class.java)
        assertEquals("172", puntos())
    }

    @Test
    fun canjearSinPuntosGuardadosNoFallaYConLosPuntosJustosSePuede() {
        // A user that the server doesn't know, so that no refresh of the points comes.
        sesion.edit().putInt("userid", 99).commit()
        // No puntos key is stored, so clicking the 100-point reward must open no dialog rather
        // than fail.
        val main = abrirDestino(R.id.nav_recompensas)
        val lista = pestana<TabRecompensasFragment>(main).requireView().findViewById<GridView>(R.id.gridView)
        esperar { lista.childCount == 3 }
        lista.performItemClick(lista.getChildAt(0), 0, 0)
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        // With exactly 150 points the 150-point reward at position 1 opens the confirmation, so
        // equal points are enough.
        sesion.edit().putString("puntos", "150").commit()
        val otra = abrirDestino(R.id.nav_recompensas)
        val otraLista = pestana<TabRecompensasFragment>(otra).requireView().findViewById<GridView>(R.id.gridView)
        esperar { otraLista.childCount == 3 }
        otraLista.performItemClick(otraLista.getChildAt(1), 1, 1)
        assertEquals("¿Desea canjear la recompensa?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }
}
