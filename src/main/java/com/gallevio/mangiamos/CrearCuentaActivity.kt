package com.gallevio.mangiamos

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.gallevio.mangiamos.ui.login.LoginActivity
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.google.android.material.textfield.TextInputEditText

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import unnamed.CallHandler
import unnamed.avisoDeFalla
import unnamed.Response

/* La Activity CrearCuentaActivity sirve para mostrar el formulario de creacion de una cuenta en Mangiamos
**  y, si la cuenta se crea correctamente, redirige al usuario al login*/
class CrearCuentaActivity : AppCompatActivity() {
    /*Funcion obligatoria para el manejo de visuales y ciclo de la aplicacion, inicializa el layout para esta Activity*/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crear_cuenta)

        val buttonRegister = findViewById<Button>(R.id.buttonRegistrar)
        /*Se asigna por medio de un lambda la funcion a ejecutar cuando el boton de crearCuenta es presionado*/
        buttonRegister.setOnClickListener {
            // Each value is the field's live Editable rather than a copied String, so it is only
            // turned into text when the request is built further down.
            val name = findViewById<TextInputEditText>(R.id.nombres).text
            val lastName = findViewById<TextInputEditText>(R.id.apellidos).text
            val street = findViewById<TextInputEditText>(R.id.calle).text
            val number = findViewById<TextInputEditText>(R.id.numero).text
            val colony = findViewById<TextInputEditText>(R.id.colonia).text
            val city = findViewById<TextInputEditText>(R.id.ciudad).text
            val phone = findViewById<TextInputEditText>(R.id.telefono).text
            val email = findViewById<TextInputEditText>(R.id.correo).text
            val pwd = findViewById<TextInputEditText>(R.id.passw).text
            val confirm = findViewById<TextInputEditText>(R.id.passwConf).text

            /*Se verifica si algun campo esta vacio para mostrar una advertencia*/
            if(name.isNullOrBlank() || lastName.isNullOrBlank() || street.isNullOrBlank() || number.isNullOrBlank() || colony.isNullOrBlank()
                || city.isNullOrBlank() || phone.isNullOrBlank() || email.isNullOrBlank() || pwd.isNullOrBlank()){
                Toast.makeText(applicationContext, "No puede haber campos vacios", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // The confirmation field is left out of the blank check, so an empty confirmation only
            // passes when the password is empty too, and the blank check has already rejected
            // that.
            if(pwd.toString() != confirm.toString()){
                Toast.makeText(applicationContext, "Las contraseñas no coinciden", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            /*Se verifica que el checkbox este en True (seleccionado)*/
            val box = findViewById<CheckBox>(R.id.checkTerminos)
            // The terms checkbox is checked last, so empty fields or mismatched passwords are
            // reported before the terms notice.
            if(!box.isChecked){
                Toast.makeText(applicationContext, "Debe aceptar los terminos y condiciones para crear una cuenta", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }


            /*Se ejecuta un hilo aparte para no bloquear la UI con la conexion con la API*/
            doAsync(avisoDeFalla()) {
                /*Se ejecuta el API para crear la cuenta con los datos del formulario, y se
                * obtiene un string JSON con el resultado*/
                val jsonResult = CallHandler().CrearCuenta(name.toString(), lastName.toString(),
                    street.toString(),number.toString(),colony.toString(),city.toString(),phone.toString(),
                    email.toString(),pwd.toString())

                /*Se deserializa el String JSON usando jackson, para poder acceder al mensaje y el codigo de exito y asi
                * mostrar una alerta o no*/
                val mapper = jacksonObjectMapper()
                // readValue runs on the background thread outside the try below, so a malformed or
                // empty reply is shown by doAsync's handler, not by the catch that shows e.message.
                val response: Response = mapper.readValue(jsonResult, object : TypeReference<Response>(){})

                uiThread {
                    try{
                        // Only status 200 counts as success; any other status shows the server's
                        // mensaje and keeps the form open.
                        if(response.status == 200) {
                            Toast.makeText(it.applicationContext, response.mensaje, Toast.LENGTH_LONG)
                                .show()

                            /*Si todo es correcto se crea y llama un nuevo Intent para redirigir al usuario al login*/
                            val intent = Intent(it, LoginActivity::class.java)
                            // This activity is not finished here, so it stays on the back stack
                            // under the login screen.
                            it.startActivity(intent)
                        }else {
                            Toast.makeText(it.applicationContext, response.mensaje, Toast.LENGTH_LONG).show()
                        }
                    }catch (e:Exception){
                        Toast.makeText(it.applicationContext, e.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /*Se sobre-escribe esta funcion para agregar una funcion especial para cuando el usuario presiona el boton Enter o la flecha de retroceso del dispoditivo*/
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true consumes Enter, so the key never reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            return true
        }

        // Back calls onBackPressed, which finishes the activity, and then still falls through to
        // super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
        }

        return super.onKeyDown(keyCode, event)
    }

    /*Funcion para cuando el boton de retroceso del toolbar es presionado*/
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            // android.R.id.home is the toolbar's up arrow, handled the same way as the device back
            // key.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /*Funcion para cuando se va a salir de la activity y siempre ejecutada
    * cuando esto ocurre*/
    override fun onBackPressed() {
        // Going back always just closes this screen, without the default back handling.
        finish()
    }

    /*Funcion para cuando se selecciona el link de terminos y condiciones y redirige al usuario
    *
    *
    * view es el objeto de la vista que llama a la funcion*/
    fun redirectOnClick(view: View) {
        // Called from the layout through its onClick attribute, so it must stay public and keep
        // the single View parameter.
        startActivity(Intent(this, TerminosActivity::class.java))

    }

}
