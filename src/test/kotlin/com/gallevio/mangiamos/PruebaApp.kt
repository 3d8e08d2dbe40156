package com.gallevio.mangiamos

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import org.robolectric.RuntimeEnvironment
import backend.Servidor
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.android.material.navigation.NavigationView
import com.squareup.picasso.PicassoProvider
import com.stripe.android.Stripe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.CallHandler
import unnamed.DatosOrden

/**
 * Each test gets its own backend stand-in on a free port, CallHandler pointed at it, unpaid Stripe
 * and the Picasso provider that Android would create from the manifest.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PruebaApp {
    lateinit var servidor: Servidor
    val contexto: Context get() = RuntimeEnvironment.getApplication()
    val sesion get() = contexto.getSharedPreferences("SessionInfo", Context.MODE_PRIVATE)

    @Before
    fun arrancar() {
        // Port 0 lets the system pick a free port, so tests never clash over 8089.
        servidor = Servidor(0).iniciar()
        CallHandler.baseUrl = servidor.url
        Stripe.aprobarPagos = false
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.gallevio.mangiamos.com.squareup.picasso")
    }

    @After
    fun detener() = servidor.detener()

    fun <T : Activity> abrir(clase: Class<T>, extras: Bundle? = null): T =
        Robolectric.buildActivity(clase, Intent(contexto, clase).apply { extras?.let { putExtras(it) } }).setup().get()

    /** Runs the main looper until the background work has brought what the check waits for. */
    fun esperar(condicion: () -> Boolean) {
        // After 10 seconds the test fails instead of hanging.
        val limite = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < limite) {
            // Runs what uiThread posted to the main looper; the sleep gives the background threads
            // time to finish.
            shadowOf(Looper.getMainLooper()).idle()
            if (condicion()) return
            Thread.sleep(20)
        }
        fail("la condición no se cumplió a tiempo")
    }

    fun esperarToast(texto: String) = esperar { ShadowToast.getTextOfLatestToast() == texto }

    /** The next activity that the screens started, by any context. */
    fun siguiente(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    fun siguienteEs(clase: Class<*>) = assertEquals(clase.name, siguiente()?.component?.className)

    /** MainActivity with the drawer's destination opened as a finger on the drawer would. */
    fun abrirDestino(destino: Int): MainActivity = abrir(MainActivity::class.java).also {
        it.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(destino, 0)
        // Runs the main-thread work left by the menu action before the activity is handed back.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The device's back key, pressed and released once. */
    fun teclaAtras(actividad: Activity) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
        .forEach { actividad.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }

    /** CallHandler pointed at a port of this machine where no server answers. */
    fun sinServidor() {
        // The socket is closed as soon as its port is read, so calls to that port find nobody
        // listening.
        CallHandler.baseUrl = "http://localhost:${java.net.ServerSocket(0).use { it.localPort }}/api"
    }

    /** The order as the screens saved it in SessionInfo "MiOrden". */
    fun orden(): DatosOrden = jacksonObjectMapper().readValue(sesion.getString("MiOrden", "")!!)

    /** The session LoginActivity leaves for the seeded account (Ana, 250 points). */
    fun sesionDeAna() = sesion.edit().putInt("userid", 1).putString("userqr", "MGM-1-ANA")
        .putString("username", "Ana").putString("useremail", "ana@mangiamos.test").putString("puntos", "250").commit()
}

/** The first view of that class in the tree, depth first. */
fun <T : View> View.buscar(clase: Class<T>): T? = when {
    // The view itself counts before any of its children.
    clase.isInstance(this) -> clase.cast(this)
    this is ViewGroup -> (0 until childCount).asSequence().mapNotNull { getChildAt(it).buscar(clase) }.firstOrNull()
    else -> null
}
