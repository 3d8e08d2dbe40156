/*
 * Drives the account screens under Robolectric against the test backend at servidor.url: entry,
 * account creation, login, password recovery, the Account and Scan destinations, address editing,
 * the saved card and the order history. Each test opens a screen with abrir or abrirDestino and
 * acts on its views. It then checks the activity started next (siguienteEs, siguiente), the toast
 * shown and the values left in sesion. Replies that come through CallHandler are awaited with
 * esperar or esperarToast, while local validation is read from toast() at once. sesionDeAna puts
 * Ana, user 1, in the session where a test needs her.
 */
package com.gallevio.mangiamos

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.gallevio.mangiamos.ui.login.LoginActivity
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import unnamed.CallHandler

class CuentaTest : PruebaApp() {

    @Test
    fun entradaAbreCrearCuentaLoginYTerminos() {
        // Each click starts one activity, so every click is followed by its own check; siguienteEs
        // sees the starts in order.
        val entrada = abrir(IniciarSesionActivity::class.java)
        entrada.findViewById<Button>(R.id.btnCreateAcc).performClick()
        siguienteEs(CrearCuentaActivity::class.java)
        entrada.findViewById<Button>(R.id.btnLogin).performClick()
        siguienteEs(LoginActivity::class.java)
        entrada.findViewById<TextView>(R.id.txtTerminos).performClick()
        siguienteEs(TerminosActivity::class.java)
        // The terms screen is opened separately to read its text, since the click above only
        // records the request to start it.
        val terminos = abrir(TerminosActivity::class.java)
        assertTrue(terminos.findViewById<TextView>(R.id.txtTerminos).text.startsWith("Al usar esta aplicación"))
    }

    /**
     * Fills all ten form fields. confirmacion differs from the password only when the mismatch
     * case is wanted.
     */
    private fun llenarCuenta(actividad: CrearCuentaActivity, email: String, confirmacion: String = "secreta1") {
        val valores = mapOf(R.id.nombres to "Luis", R.id.apellidos to "Pérez", R.id.calle to "Insurgentes", R.id.numero to "5",
            R.id.colonia to "Roma", R.id.ciudad to "CDMX", R.id.telefono to "5552223333", R.id.correo to email,
            R.id.passw to "secreta1", R.id.passwConf to confirmacion)
        valores.forEach { (id, texto) -> actividad.findViewById<TextInputEditText>(id).setText(texto) }
    }

    @Test
    fun crearCuentaRechazaCamposVaciosContrasenasDistintasYTerminos() {
        val actividad = abrir(CrearCuentaActivity::class.java)
        val registrar = actividad.findViewById<Button>(R.id.buttonRegistrar)
        // The three toasts follow the screen's order of checks: empty fields first, then unequal
        // passwords, then the unchecked terms box. Each case must pass the earlier checks to reach
        // the next one.
        registrar.performClick()
        assertEquals("No puede haber campos vacios", toast())
        llenarCuenta(actividad, "luis@correo.test", confirmacion = "otra")
        registrar.performClick()
        assertEquals("Las contraseñas no coinciden", toast())
        llenarCuenta(actividad, "luis@correo.test")
        registrar.performClick()
        assertEquals("Debe aceptar los terminos y condiciones para crear una cuenta", toast())
        actividad.findViewById<View>(R.id.txtTerminos).performClick()
        siguienteEs(TerminosActivity::class.java)
        // Only the terms screen was started, so none of the refused attempts opened the login.
        assertEquals(null, siguiente())
    }

    @Test
    fun crearCuentaAbreElLoginYRechazaUnCorreoUsado() {
        val actividad = abrir(CrearCuentaActivity::class.java)
        llenarCuenta(actividad, "luis@correo.test")
        actividad.findViewById<CheckBox>(R.id.checkTerminos).isChecked = true
        actividad.findViewById<Button>(R.id.buttonRegistrar).performClick()
        esperarToast("Cuenta creada con éxito")
        siguienteEs(LoginActivity::class.java)
        // The second registration uses the address taken by the first call, so the refusal toast
        // appears and no login screen follows.
        actividad.findViewById<Button>(R.id.buttonRegistrar).performClick()
        esperarToast("El correo ya está registrado")
        assertEquals(null, siguiente())
    }

    /**
     * Returns the login screen so callers can check whether it is finishing or read its spinner.
     */
    private fun entrar(email: String, password: String): LoginActivity {
        val login = abrir(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.email).setText(email)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<Button>(R.id.button_login).performClick()
        return login
    }

    @Test
    fun loginGuardaLaSesionYAbreElInicio() {
        val login = entrar("ana@mangiamos.test", "ana12345")
        esperarToast("Bienvenido Ana")
        // The login reply is saved as four session keys. The QR text MGM-1-ANA is the one the Scan
        // test encodes.
        assertEquals(1, sesion.getInt("userid", 0))
        assertEquals("MGM-1-ANA", sesion.getString("userqr", ""))
        assertEquals("Ana", sesion.getString("username", ""))
        assertEquals("ana@mangiamos.test", sesion.getString("useremail", ""))
        siguienteEs(MainActivity::class.java)
        assertTrue(login.isFinishing)
    }

    @Test
    fun loginConContrasenaEquivocadaLoDice() {
        val login = entrar("ana@mangiamos.test", "otra")
        esperarToast("Usuario o contraseña incorrectos")
        // userid stays at the default 0, which these tests read as no session, and the spinner is
        // hidden again.
        assertEquals(0, sesion.getInt("userid", 0))
        assertEquals(View.INVISIBLE, login.findViewById<View>(R.id.loading).visibility)
    }

    private fun recuperar(email: String) {
        abrir(LoginActivity::class.java).findViewById<View>(R.id.txtRecuperar).performClick()
        // The recovery dialog is the latest one shown, and its email field is found by searching
        // its view tree.
        val dialogo = ShadowAlertDialog.getLatestAlertDialog()
        dialogo.window!!.decorView.buscar(EditText::class.java)!!.setText(email)
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun recuperarContrasenaMuestraElMensajeDelServidor() {
        recuperar("ana@mangiamos.test")
        esperarToast("Te enviamos un correo para recuperar tu contraseña")
        // Both toasts are the server's own mensaje: one for a known address and one for an unknown
        // address.
        recuperar("nadie@correo.test")
        esperarToast("El correo no está registrado")
    }

    @Test
    fun cuentaSinSesionOfreceElLogin() {
        val main = abrirDestino(R.id.nav_cuenta)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.LoggedOffView).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.LoggedInView).visibility)
        main.findViewById<Button>(R.id.btnLogin).performClick()
        siguienteEs(IniciarSesionActivity::class.java)
        // Opening the entry screen also finishes Main.
        assertTrue(main.isFinishing)
    }

    @Test
    fun cuentaConSesionMuestraDatosFilasAyudaYCierraSesion() {
        sesionDeAna()
        val main = abrirDestino(R.id.nav_cuenta)
        assertEquals("Ana", main.findViewById<TextView>(R.id.txtNombreUsuario).text.toString())
        assertEquals("ana@mangiamos.test", main.findViewById<TextView>(R.id.txtCorreoUsuario).text.toString())
        assertEquals(View.GONE, main.findViewById<View>(R.id.LoggedOffView).visibility)
        main.findViewById<View>(R.id.btndudas).performClick()
        assertEquals("Dudas?", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // Each row opens one screen, checked in the map's insertion order.
        mapOf(R.id.btnEditarDireccion to EditarDireccionActivity::class.java, R.id.btnEditarMetodos to EditarMetodosActivity::class.java,
            R.id.btnHistorial to HistorialActivity::class.java, R.id.btnTerminos to TerminosActivity::class.java).forEach { (fila, pantalla) ->
            main.findViewById<View>(fila).performClick()
            siguienteEs(pantalla)
        }
        main.findViewById<View>(R.id.btnCerrarSesion).performClick()
        assertEquals("Su sesion ha finalizado", toast())
        assertEquals(0, sesion.getInt("userid", 0))
        siguienteEs(MainActivity::class.java)
        // A freshly opened Account destination reads the cleared session and shows the logged-off
        // view.
        assertEquals(View.VISIBLE, abrirDestino(R.id.nav_cuenta).findViewById<View>(R.id.LoggedOffView).visibility)
    }

    @Test
    fun editarDireccionLlenaElFormularioYGuardaAlRegresar() {
        sesionDeAna()
        // Leaving when the address could not be loaded keeps the stored one.
        sinServidor()
        val sinDireccion = abrir(EditarDireccionActivity::class.java)
        // The address is restored before back is pressed. If leaving sent the empty form, it would
        // reach the server and the next visit would not show Av. Reforma.
        CallHandler.baseUrl = servidor.url
        sinDireccion.onBackPressed()
        val actividad = abrir(EditarDireccionActivity::class.java)
        val calle = actividad.findViewById<TextInputEditText>(R.id.calle)
        esperar { calle.text.toString() == "Av. Reforma" }
        assertEquals("5550001111", actividad.findViewById<TextInputEditText>(R.id.telefono).text.toString())
        calle.setText("Av. Chapultepec")
        // Back after an edit saves the form and finishes the screen.
        actividad.onBackPressed()
        esperarToast("Dirección actualizada")
        assertTrue(actividad.isFinishing)
        // The next visit loads the saved street from the server.
        val otraVisita = abrir(EditarDireccionActivity::class.java)
        esperar { otraVisita.findViewById<TextInputEditText>(R.id.calle).text.toString() == "Av. Chapultepec" }
    }

    @Test
    fun metodosDePagoAgrupaLaTarjetaYLaGuarda() {
        val actividad = abrir(EditarMetodosActivity::class.java)
        actividad.findViewById<TextInputEditText>(R.id.txtTitular).setText("Ana López")
        val tarjeta = actividad.findViewById<TextInputEditText>(R.id.txtTarjeta)
        "4242424242424242".forEach { tarjeta.text!!.append(it) }
        // Digits are typed one at a time so the field's grouping runs on each keystroke, giving
        // groups of four.
        assertEquals("4242 4242 4242 4242", tarjeta.text.toString())
        actividad.findViewById<TextInputEditText>(R.id.txtMes).setText("12")
        actividad.findViewById<TextInputEditText>(R.id.txtYear).setText("30")
        actividad.findViewById<Button>(R.id.btnGuardarTarjeta).performClick()
        assertEquals("Tarjeta guardada", toast())
        // The card is stored in the card_data file as holder, number, month and year joined by
        // commas. The next visit reads it back from there.
        assertEquals("Ana López,4242 4242 4242 4242,12,30", contexto.openFileInput("card_data").bufferedReader().readText())
        val otraVisita = abrir(EditarMetodosActivity::class.java)
        assertEquals("4242 4242 4242 4242", otraVisita.findViewById<TextInputEditText>(R.id.txtTarjeta).text.toString())
        assertEquals("30", otraVisita.findViewById<TextInputEditText>(R.id.txtYear).text.toString())
    }

    @Test
    fun historialMuestraLasOrdenesDelUsuario() {
        sesionDeAna()
        // Places an order for Ana directly through CallHandler so the history holds exactly one
        // entry.
        CallHandler().GenerarOrden("""{"idsucursal":1,"idusuario":1,"totalpagado":249.4,"estatus":"pagado",
            "productoOrdenes":[{"idproducto":3,"cantidad":1,"idvariacion":4,"total":150.0}],"recompensaOrdenes":[]}""")
        val actividad = abrir(HistorialActivity::class.java)
        val grid = actividad.findViewById<android.widget.GridView>(R.id.gridView)
        esperar { grid.adapter?.count == 1 }
        val fila = grid.adapter.getView(0, null, grid)
        // The folio is the order number padded to six digits. The price carries two decimals, so
        // 249.4 shows as $ 249.40.
        assertEquals("000001", fila.findViewById<TextView>(R.id.txtFolio).text.toString())
        assertEquals("pagado", fila.findViewById<TextView>(R.id.txtEstado).text.toString())
        assertEquals("$ 249.40", fila.findViewById<TextView>(R.id.txtPrecio).text.toString())
        assertTrue(fila.findViewById<TextView>(R.id.txtFecha).text.matches(Regex("\\d{4}-\\d{2}-\\d{2}")))
        assertTrue(fila.findViewById<TextView>(R.id.txtHora).text.matches(Regex("\\d{2}:\\d{2}")))
    }

    @Test
    fun historialSinOrdenesQuedaVacio() {
        sesionDeAna()
        val grid = abrir(HistorialActivity::class.java).findViewById<android.widget.GridView>(R.id.gridView)
        esperar { grid.adapter != null }
        // The adapter is set even for an empty history, so waiting for it and then reading 0
        // separates an empty list from one not yet loaded.
        assertEquals(0, grid.adapter.count)
    }

    @Test
    fun escanearMuestraElQrDelUsuarioOElLogin() {
        sesionDeAna()
        val main = abrirDestino(R.id.nav_escanear)
        // The QR bitmap is compared with ZXing's own 512 by 512 encoding of the session's userqr.
        val qr = (main.findViewById<android.widget.ImageView>(R.id.ivQrCode).drawable as android.graphics.drawable.BitmapDrawable).bitmap
        val matriz = com.google.zxing.qrcode.QRCodeWriter().encode("MGM-1-ANA", com.google.zxing.BarcodeFormat.QR_CODE, 512, 512)
        // Every seventh pixel on each axis is sampled, 74 by 74 points. Each must be black exactly
        // where the matrix bit is set.
        for (x in 0 until 512 step 7) for (y in 0 until 512 step 7)
            assertEquals(matriz.get(x, y), qr.getPixel(x, y) == android.graphics.Color.BLACK)
        // Clearing the session makes the destination show the logged-off view instead of a code.
        sesion.edit().clear().commit()
        val sinSesion = abrirDestino(R.id.nav_escanear)
        assertEquals(View.VISIBLE, sinSesion.findViewById<View>(R.id.LoggedOffView).visibility)
        assertEquals(View.GONE, sinSesion.findViewById<View>(R.id.LoggedInView).visibility)
    }
}
