/*
 * Loads the signed-in user's address from the server on a background thread and fills five text
 * fields with it, then sends the edited fields back when the user leaves. The user id read in
 * onCreate is reused by onBackPressed for the update call. The direccionCargada flag decides
 * whether leaving sends an update at all. The toolbar home arrow and the device back key both
 * route into onBackPressed, so every exit path goes through the same save-then-finish step.
 */
package com.gallevio.mangiamos

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.android.material.textfield.TextInputEditText
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import unnamed.CallHandler
import unnamed.avisoDeFalla
import unnamed.DireccionObject

class EditarDireccionActivity : AppCompatActivity() {
    var userid = 0
    // Set once the server has answered the address request; until then the fields hold nothing to save.
    private var direccionCargada = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editar_direccion)
        //Obtenemos el id del usuario
        val preferences = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE)
        // Falls back to 0 when no id was stored, and that 0 is then sent to both server calls as
        // is.
        userid = preferences.getInt("userid",0)
        //funcion para obtener la direccion de la apiRest
        doAsync(avisoDeFalla()) {
            val result = CallHandler().ObtenerDireccion(userid)
            val jsonReader = jacksonObjectMapper()
            val direccion = jsonReader.readValue<DireccionObject>(result)
            uiThread {
                // The flag is set before the status check, so a non-200 reply still lets
                // onBackPressed send the fields. Only an exception in the call or in parsing,
                // which goes to avisoDeFalla() instead of this block, leaves it false.
                direccionCargada = true
                // On a non-200 status the server's mensaje is shown and the fields stay empty.
                if(direccion.status != 200 || direccion.status == null){
                    Toast.makeText(applicationContext,direccion.mensaje,Toast.LENGTH_LONG).show()
                } else{
                    //Cargamos los campos con la informacion
                    findViewById<TextInputEditText>(R.id.calle).setText(direccion.calle)
                    findViewById<TextInputEditText>(R.id.numero).setText(direccion.numero)
                    findViewById<TextInputEditText>(R.id.colonia).setText(direccion.colonia)
                    findViewById<TextInputEditText>(R.id.ciudad).setText(direccion.ciudad)
                    findViewById<TextInputEditText>(R.id.telefono).setText(direccion.telefono)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when(keyCode){
            KeyEvent.KEYCODE_BACK->{
                //Implementamos la funcion del boton "regresar" del dispositivo
                this.onBackPressed()
                // Returning true consumes the key, so super.onKeyDown does not handle back a
                // second time after onBackPressed.
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onBackPressed() {
        // Leaving before the address came, or after its request failed, keeps the stored one.
        if (direccionCargada) doAsync(avisoDeFalla()) {
            //Actualizamos los datos de la direccion
            val dir = CallHandler().ActualizarDireccion(userid,findViewById<TextInputEditText>(R.id.calle).text.toString(),
                findViewById<TextInputEditText>(R.id.numero).text.toString(),
                findViewById<TextInputEditText>(R.id.colonia).text.toString(),
                findViewById<TextInputEditText>(R.id.ciudad).text.toString(),
                findViewById<TextInputEditText>(R.id.telefono).text.toString()
            )
            val jsonReader = jacksonObjectMapper()
            val respuesta = jsonReader.readValue<DireccionObject>(dir)
            uiThread {
                // Both branches show the server's mensaje, so success and failure look the same to
                // the user apart from the text.
                if(respuesta.status != 200||respuesta.status == null){
                    Toast.makeText(applicationContext,respuesta.mensaje,Toast.LENGTH_LONG).show()
                }else{
                    Toast.makeText(applicationContext,respuesta.mensaje,Toast.LENGTH_LONG).show()
                }
            }
        }
        // Called straight away, without waiting for the update request started above to finish.
        finish()
    }
}
