/*
 * Lists restaurant branches. onCreate starts a background fetch with an empty query, and the JSON
 * response is parsed into BusquedaSucursales. Back on the UI thread, a status of 200 fills the
 * ListView through SucursalesAdapter. Tapping a row opens DetalleRestauranteActivity with that
 * branch's id. Back, whether from the key or the toolbar home item, starts MainActivity.
 */
package com.gallevio.mangiamos

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import unnamed.BusquedaSucursales
import unnamed.CallHandler
import unnamed.avisoDeFalla

class SucursalesActivity : AppCompatActivity() {

    private var idsucursal=""
    private var varNombre=""
    private var varDireccion=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sucursales)

        getSucursales("")
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key is routed to onBackPressed, which opens MainActivity, and consumed so the
        // key-up does not open another.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            onBackPressed()
            return true
        }
        return super.onKeyDown(keyCode, event);
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Starts MainActivity without calling super, so this activity is not finished and stays on the
     * stack below it.
     */
    override fun onBackPressed() {
        val i=Intent(this@SucursalesActivity, MainActivity::class.java)
        startActivity(i)
    }

    private fun getSucursales(query: String){

        // avisoDeFalla() provides the exception handler that Anko's doAsync calls if the
        // background block throws.
        doAsync(avisoDeFalla()) {

            var respuesta=CallHandler().ListaSucursales(query)
            var objMapper = jacksonObjectMapper()
            // A response that does not fit BusquedaSucursales makes readValue throw here, on the
            // background thread, outside the try below; doAsync's handler then shows the error.
            var sucursales: BusquedaSucursales = objMapper.readValue(respuesta, object: TypeReference<BusquedaSucursales>(){})

            // Views are touched only inside uiThread, because the fetch and the parse ran on a
            // background thread.
            uiThread {

                if(sucursales.status == 200){

                    try{

                        val sucursalesListView = findViewById<ListView>(R.id.listasucursales);
                        // The adapter and the click listener both use the same
                        // sucursales.listasucursales, so row position n always refers to element
                        // n.
                        val adapter = SucursalesAdapter(this@SucursalesActivity, sucursales.listasucursales);
                        sucursalesListView.adapter = adapter;

                        sucursalesListView.onItemClickListener = object : AdapterView.OnItemClickListener {

                            override fun onItemClick(adapter: AdapterView<*>?, v: View?, position: Int, id: Long) {

                                val i = Intent(this@SucursalesActivity, DetalleRestauranteActivity::class.java)
                                val b = Bundle();
                                // The branch id is converted to text and passed under the "id" key
                                // of the extras bundle.
                                b.putString("id", sucursales.listasucursales[position].idsucursal.toString())
                                i.putExtras(b);
                                startActivity(i)
                            }
                        };

                    }catch (e:Exception){
                        // Any failure while wiring the list is shown to the user as a long toast
                        // with the exception's message.
                        Toast.makeText(applicationContext,e.message, Toast.LENGTH_LONG).show()
                    }

                }else{
                    // A response that parsed but has a status other than 200 gets a generic retry
                    // message instead.
                    Toast.makeText(applicationContext, "Ocurrio un error, intente de nuevo", Toast.LENGTH_LONG).show()
                }

            }

        }

    }


}
