/*
 * Checks MainActivity's shell: the drawer with its five destinations, opening on Menú. It also
 * checks that, with Ana saved, opening the screen fetches her points from the server into the
 * session.
 */
package com.gallevio.mangiamos

import android.widget.Button
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class MainActivityTest : PruebaApp() {
    @Test
    fun abreConElMenuYLosCincoDestinos() {
        val actividad = abrir(MainActivity::class.java)
        assertNotNull(actividad.findViewById<DrawerLayout>(R.id.drawer_layout))
        val menu = actividad.findViewById<NavigationView>(R.id.nav_view).menu
        assertEquals(listOf("Menú", "Recompensas", "Cuenta", "Mi orden", "Escanear"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        assertEquals(R.id.nav_menu, actividad.findNavController(R.id.nav_host_fragment).currentDestination?.id)
        assertEquals("Menú", actividad.supportActionBar?.title?.toString())
        assertEquals("Buscar sucursal", actividad.findViewById<Button>(R.id.btnBuscar).text.toString())
    }

    @Test
    fun conUsuarioGuardadoRefrescaLosPuntos() {
        sesionDeAna()
        sesion.edit().putString("puntos", "0").commit()
        abrir(MainActivity::class.java)
        // The points were set to 0 first, so the wait ends only once the server's 250 replaces
        // them.
        esperar { sesion.getString("puntos", "") == "250" }
    }
}
