/*
 * Loads the signed-in user's order history on a background thread and parses the JSON into
 * Historial. With status 200 it shows listaordenes in a GridView through a HistorialHandler
 * adapter; otherwise it shows the server's mensaje in a toast. The back key and the up arrow both
 * start MainActivity.
 */
package com.gallevio.mangiamos

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.widget.GridView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import unnamed.CallHandler
import unnamed.avisoDeFalla
import unnamed.Historial

class HistorialActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_historial)

        //Datos de Sesion
        val sharedPref = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE)
        // getInt gives 0 when no user id is stored, and the request is still sent with that 0.
        var userId : Int = sharedPref.getInt("userid",0)

        doAsync(avisoDeFalla()) {

            val orders: String = CallHandler().ObtenerHistorial(userId)

            //Convert string into object
            val mapper = jacksonObjectMapper()
            val typeRef = object : TypeReference<Historial>() {}
            val listaordenes: Historial = mapper.readValue(orders, typeRef)

            // The grid is only looked up and filled on the UI thread, after parsing has finished.
            uiThread {

                if (listaordenes.status == 200)
                {
                    val gridAdapter = HistorialHandler(this@HistorialActivity, listaordenes.listaordenes)
                    var gridView = findViewById<GridView>(R.id.gridView)
                    gridView.adapter = gridAdapter
                }else{
                    Toast.makeText(
                        this@HistorialActivity.applicationContext,
                        listaordenes.mensaje,
                        Toast.LENGTH_LONG
                    ).show()
                }

            }
        }

    }



    /**
     * Returning true consumes the back key so that onBackPressed alone decides where to go.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId){
            android.R.id.home -> run {
                onBackPressed()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Unlike the product screen, this starts MainActivity without extras and without finish(), so
     * this activity stays on the back stack.
     */
    override fun onBackPressed() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
    }
}
