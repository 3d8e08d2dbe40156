/*
 * Hosts the toolbar and the navigation drawer, and on start refreshes the signed-in user's points.
 * onCreate connects the toolbar and the drawer's NavigationView to the nav host controller and
 * treats five destinations as top level. It reads userid from the SessionInfo preferences. When an
 * id is present, cargarPuntos fetches the points on a background thread and writes them back to
 * the same preferences.
 */
package com.gallevio.mangiamos

import android.os.Bundle
import android.view.Menu

import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.google.android.material.navigation.NavigationView

import org.jetbrains.anko.doAsync

import unnamed.CallHandler
import unnamed.Puntos

class MainActivity : AppCompatActivity() {

    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * A value of 0 means that no user is stored; it is also the default read when the key is
     * missing.
     */
    var userid = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))

        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        val navView: NavigationView = findViewById(R.id.nav_view)
        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.nav_menu, R.id.nav_recompensas, R.id.nav_cuenta, R.id.nav_miorden, R.id.nav_escanear
            ), drawerLayout
        ) { false }
        val sessionInfo = getSharedPreferences("SessionInfo", MODE_PRIVATE)
        userid = sessionInfo.getInt("userid", 0)
        // Skipping the call for 0 means the points request is only made with a stored user id.
        if(userid != 0){
            cargarPuntos()
        }
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        // navigateUp opens the drawer on a top-level destination and otherwise goes up; when it
        // returns false, the base activity handles the event.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    private fun cargarPuntos(){
        // Runs off the main thread because the network call and the JSON parsing block; userid was
        // already set by onCreate before this starts.
        doAsync {
            val jsonRecibido = CallHandler().ObtenerPuntos(userid)
            val mapeador = jacksonObjectMapper()
            val puntos: Puntos = mapeador.readValue<Puntos>(jsonRecibido, object: TypeReference<Puntos>(){})
            // Only a 200 status stores mensaje as the points string; any other result, or none,
            // leaves the previously stored points unchanged.
            if(puntos.status == 200 ){
                val sessionInfo = getSharedPreferences("SessionInfo", MODE_PRIVATE)
                // apply updates the in-memory preferences at once and writes to disk later, so
                // later reads of "puntos" see the new value.
                sessionInfo.edit().putString("puntos", puntos.mensaje).apply()
            }
        }
    }
}
