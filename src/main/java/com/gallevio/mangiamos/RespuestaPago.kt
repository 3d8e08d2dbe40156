/*
 * Shows the result of an order from the status and message passed in the intent extras. Any status
 * other than 200 shows the failure icon and title. A status of 200 shows success and then clears
 * the stored order and chosen reward from the session preferences.
 */
package com.gallevio.mangiamos

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class RespuestaPago : AppCompatActivity() {

    /**
     * Stays 0 when no extras arrive, which leads to the failure branch.
     */
    var status: Int?=0
    var respuesta: String?=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_respuesta_pago)

        val extras=intent.extras;

        try {
            if (extras != null) {
                respuesta =extras.getString("responsePedido")
                status=extras.getInt("statusPedido")
            };

            if (status != 200) {

                findViewById<ImageView>(R.id.imgIcon).setImageResource(R.drawable.icon_wrong)
                findViewById<TextView>(R.id.txtPedido).text="Ups! Algo salió mal"
                findViewById<TextView>(R.id.txtMensaje).text=respuesta

            }else{

                findViewById<ImageView>(R.id.imgIcon).setImageResource(R.drawable.icon_success)
                findViewById<TextView>(R.id.txtPedido).text="Pedido realizado con éxito"
                findViewById<TextView>(R.id.txtMensaje).text=respuesta

                limpiarLista()

            }
        }catch (ex:Exception){
        }
    }

    /**
     * Removes only the order and reward keys from "SessionInfo", each with its own editor and
     * apply call, so keys such as the session user id are kept.
     */
    private fun limpiarLista(){
        val sharedPref: SharedPreferences = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE)
        sharedPref.edit().remove("MiOrden").apply()
        sharedPref.edit().remove("imagenRecompensa").apply()
        sharedPref.edit().remove("descRecompensa").apply()
        sharedPref.edit().remove("tipoRecompensa").apply()
        sharedPref.edit().remove("cantidadRecompensa").apply()
    }
}
