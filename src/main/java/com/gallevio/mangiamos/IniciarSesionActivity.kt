/*
 * Entry screen with two routes: one button opens CrearCuentaActivity, the other opens
 * LoginActivity, and redirectOnClick opens TerminosActivity.
 */
package com.gallevio.mangiamos

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.gallevio.mangiamos.ui.login.LoginActivity

class IniciarSesionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_iniciarsesion)
        // This activity is not finished when the next one starts, so Back returns here.
        findViewById<Button>(R.id.btnCreateAcc).setOnClickListener(){
            val nextActivity = Intent(this@IniciarSesionActivity, CrearCuentaActivity::class.java)
            startActivity(nextActivity)
        }
        findViewById<Button>(R.id.btnLogin).setOnClickListener(){
            val nextActivity = Intent(this@IniciarSesionActivity, LoginActivity::class.java)
            startActivity(nextActivity)
        }
    }
    /**
     * The single View parameter matches the signature Android requires for layout onClick
     * handlers; the view itself is not used.
     */
    fun redirectOnClick(view: View) {
        val intent = Intent(this, TerminosActivity::class.java)
        startActivity(intent)
    }
}
