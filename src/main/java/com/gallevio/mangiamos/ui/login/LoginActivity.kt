/*
 * Signs a user in from an email and password form. It calls the login service on a background
 * thread and decodes the JSON reply into a session object. A status of 200 stores the user's id,
 * QR code, name and email in private shared preferences, then replaces the whole task with the
 * main screen. Any other status, or any exception, shows a toast and hides the progress bar. The
 * Back key, the action bar home button and the Enter key get custom handling.
 */
package com.gallevio.mangiamos.ui.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.gallevio.mangiamos.IniciarSesionActivity
import com.gallevio.mangiamos.MainActivity
import com.gallevio.mangiamos.R
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import unnamed.CallHandler
import unnamed.PopUp
import unnamed.SesionObject

class LoginActivity : AppCompatActivity() {



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        val email = findViewById<EditText>(R.id.email)
        val password = findViewById<EditText>(R.id.password)
        val button = findViewById<Button>(R.id.button_login)
        val loading = findViewById<ProgressBar>(R.id.loading)

        button.setOnClickListener {
            // Each tap creates its own handler and starts a new background request.
            val handler = CallHandler()
            loading.visibility = View.VISIBLE
                // The network call and the JSON parsing run off the main thread, and only the
                // uiThread blocks touch views.
                doAsync{
                    try {
                        var cuerpo: String = handler.IniciarSesion(email.text.toString(),password.text.toString())
                        // A reply that is not valid JSON for SesionObject throws here and ends up
                        // in the catch block below.
                        val sesion = jacksonObjectMapper().readValue<SesionObject>(cuerpo)

                        uiThread {
                            // Only 200 counts as success; any other value, such as 401, shows the
                            // wrong-credentials toast.
                            when(sesion.status){
                                200 -> {
                                    loading.visibility = View.INVISIBLE
                                    val mensaje_bienvenida = Toast.makeText(
                                            this@LoginActivity,
                                            this@LoginActivity.getString(R.string.welcome) + " " + sesion.nombre,
                                            Toast.LENGTH_LONG
                                    )
                                    mensaje_bienvenida.show()
                                    // Fields that come back null are skipped rather than removed,
                                    // so a value stored for that key by an earlier session stays
                                    // in place.
                                    val sharedPref = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE)
                                    with (sharedPref.edit()) {
                                        sesion.idusuario?.let { putInt("userid", it) }
                                        sesion.codigoqr?.let { putString("userqr", it) }
                                        sesion.nombre?.let { putString("username", it) }
                                        sesion.email?.let { putString("useremail", it) }
                                        // apply() writes to disk asynchronously, but the in-memory
                                        // values can be read at once by the main screen that
                                        // starts next.
                                        apply()
                                    }
                                    // finish() only schedules this screen to close, so the code
                                    // after it, including startActivity, still runs.
                                    finish()
                                    // This builds a fresh instance that was never started, so
                                    // finishing it does not close any screen already on display;
                                    // the flags below close the sign-in screens under this one.
                                    val i = IniciarSesionActivity()
                                    i.finish()
                                    val actividad2 = Intent(baseContext, MainActivity::class.java).apply {
                                        // NEW_TASK together with CLEAR_TASK makes the main screen
                                        // the root of a fresh task, so pressing Back there does
                                        // not lead back to a login screen.
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    }
                                    startActivity(actividad2)

                                }
                                else -> {
                                    loading.visibility = View.INVISIBLE
                                    val toast = Toast.makeText(this@LoginActivity, "Usuario o contraseña incorrectos", Toast.LENGTH_LONG)
                                    toast.show()
                                }
                            }

                        }

                    }catch (e: java.lang.Exception) {

                        // toasts and view changes must run on the main thread
                        uiThread {
                            // If the exception has no message, string concatenation shows the text
                            // "error: null".
                            val toast = Toast.makeText(this@LoginActivity, "error: "+e.message, Toast.LENGTH_LONG)
                            toast.show()
                            loading.visibility = View.INVISIBLE
                        }
                    }
                }

        }
    }


    fun recoverOnClick(view: View){
        val popup= PopUp()
        // Opens the password recovery popup, passing this activity as the context along with its
        // resources.
        popup.CreateRecoverPopUp(this, resources)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true consumes Enter, so the key event goes no further.
        if (keyCode == KeyEvent.KEYCODE_ENTER)
            return true
        // Back finishes this screen through onBackPressed and then still passes the key on to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)){

            this.onBackPressed()
        }
        return super.onKeyDown(keyCode,event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // app icon in action bar clicked
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Replaces the default back handling, which only finishes this activity and does nothing else.
     */
    override fun onBackPressed() {
        // go to previous
        this@LoginActivity.finish()
    }
}
