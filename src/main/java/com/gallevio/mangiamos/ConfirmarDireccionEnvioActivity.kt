/*
 * Lets the user confirm or edit a delivery address before an order continues. On start it reads
 * the incoming extras and the stored order, then fetches the user's saved address in the
 * background and fills the five text fields with it. Confirming copies the edited fields into the
 * order, stores the order as JSON in the "SessionInfo" preferences and opens the product menu.
 * Going back stores the same order and returns to the order-type screen. The order moves between
 * screens through those preferences, while branch id, name and address move as intent extras.
 */
package com.gallevio.mangiamos

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.android.material.textfield.TextInputEditText

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import unnamed.CallHandler
import unnamed.avisoDeFalla
import unnamed.DatosOrden
import unnamed.DireccionObject

class ConfirmarDireccionEnvioActivity : AppCompatActivity() {

    /**
     * Branch name and address from the incoming extras; null when an extra is absent, and passed
     * on unchanged by guardarVariables.
     */
    private var varNombre : String? = ""
    private var varDireccion : String? = ""
    // Blank order kept when no order is stored in the session preferences.
    var parcelableDatosOrden : DatosOrden = DatosOrden(0,0,"","","","","","",0.0,"","","","",0.0,0.0,arrayListOf(),arrayListOf(),0.0,0.0)
    /**
     * Branch id as text, taken from the order's idsucursal; stays empty when the activity starts
     * with no extras.
     */
    private var idsucursal : String = ""
    var idusuario : Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirmar_direccion_envio)
        // Must run before the listeners below, because both exits read the fields it fills.
        this.obtenerVariables()
        val pref = this.getSharedPreferences("SessionInfo",
            Context.MODE_PRIVATE
        )
        // With no stored user the id is 0, and that value is still sent to the address request.
        this.idusuario = pref.getInt("userid", 0)

        // The request and the JSON parsing run off the UI thread; the views are only touched
        // inside uiThread.
        doAsync(avisoDeFalla()) {
            val respuesta = CallHandler().ObtenerDireccion(idusuario)
            val direccion = jacksonObjectMapper().readValue<DireccionObject>(respuesta)

            uiThread {
                // A missing status counts as failure, so only an explicit 200 fills the form;
                // otherwise the server's message is shown and the fields keep whatever the user
                // typed.
                if(direccion.status == null || direccion.status != 200)
                    Toast.makeText(applicationContext, direccion.mensaje, Toast.LENGTH_LONG).show()
                else {
                    findViewById<TextInputEditText>(R.id.calle).setText(direccion.calle)
                    findViewById<TextInputEditText>(R.id.numero).setText(direccion.numero)
                    findViewById<TextInputEditText>(R.id.colonia).setText(direccion.colonia)
                    findViewById<TextInputEditText>(R.id.ciudad).setText(direccion.ciudad)
                    findViewById<TextInputEditText>(R.id.telefono).setText(direccion.telefono)
                }
            }

        }

        this.findViewById<Button>(R.id.btnConfirmar).setOnClickListener {
            val miIntent = Intent(this, MenuCategoriaProductosActivity::class.java)
            // Built before the order is updated, but it only carries branch data, so the edited
            // address reaches the next screen through the preferences written below.
            val misVariables = this.guardarVariables()
            this.parcelableDatosOrden.enviocalle = this.findViewById<TextInputEditText>(R.id.calle).text.toString()
            this.parcelableDatosOrden.envionumero = this.findViewById<TextInputEditText>(R.id.numero).text.toString()
            this.parcelableDatosOrden.enviocolonia = this.findViewById<TextInputEditText>(R.id.colonia).text.toString()
            this.parcelableDatosOrden.enviociudad = this.findViewById<TextInputEditText>(R.id.ciudad).text.toString()
            this.parcelableDatosOrden.enviotelefono = this.findViewById<TextInputEditText>(R.id.telefono).text.toString()
            this.parcelableDatosOrden.enviocalle = this.findViewById<TextInputEditText>(R.id.calle).text.toString()
            // The order must be stored before startActivity so the next screen reads the edited
            // address.
            this.setExtraParcelable(this.parcelableDatosOrden)
            miIntent.putExtras(misVariables)
            this.startActivity(miIntent)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when(keyCode){
            KeyEvent.KEYCODE_BACK ->{
                // The key is consumed, so the default key-up handling does not start the previous
                // screen a second time.
                this.onBackPressed()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId){
            android.R.id.home -> {
                this.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Called by both the back key and the toolbar home button; instead of the default behaviour it
     * starts the order-type screen with the branch extras, stores the order and finishes this
     * activity.
     */
    override fun onBackPressed() {
        val intent = Intent(this, TipoPedidoActivity::class.java)
        intent.putExtras(this.guardarVariables())
        this.setExtraParcelable(this.parcelableDatosOrden)
        this.startActivity(intent)
        this.finish()
    }

    /**
     * Bundle with the keys the neighbouring screens read: "id", "nombre", "direccion" and
     * "serviciosActivos".
     */
    private fun guardarVariables() : Bundle{
        val extras = Bundle()
        with(extras){
            putString("id", this@ConfirmarDireccionEnvioActivity.idsucursal)
            putString("nombre", this@ConfirmarDireccionEnvioActivity.varNombre)
            putString("direccion", this@ConfirmarDireccionEnvioActivity.varDireccion)
            // Forwarded as received on this activity's own intent; null if the caller did not send
            // it.
            putBooleanArray("serviciosActivos", intent.getBooleanArrayExtra("serviciosActivos"))
        }
        return extras
    }

    private fun obtenerVariables(){
        val extras = intent.extras
        if(extras != null){
            this.varNombre = extras.getString("nombre")
            this.varDireccion = extras.getString("direccion")
            // getExtraParcelable assigns parcelableDatosOrden itself when an order is stored, so
            // both branches end with the same object; with no stored order the blank one stays.
            this.parcelableDatosOrden = if(this.getExtraParcelable() == null){
                this.parcelableDatosOrden
            }else{
                this.getExtraParcelable()!!
            }
            this.idsucursal = this.parcelableDatosOrden.idsucursal.toString()
        }
    }

    // La orden en curso se guarda como JSON en las preferencias de sesión
    private fun setExtraParcelable(miorden : DatosOrden?){
        val preferences = this.getSharedPreferences("SessionInfo",
            Context.MODE_PRIVATE
        )
        // A null order clears the stored entry with an empty string, which getExtraParcelable
        // treats as no order.
        if(miorden == null){
            preferences.edit().putString("MiOrden", "").apply()
        }
        else{
            val editor = preferences.edit()
            val objectMapper = jacksonObjectMapper()
            // Serializes the current parcelableDatosOrden field; the argument only selects this
            // branch. The branch address is stored alongside under "direccionSuc".
            editor.putString("MiOrden", objectMapper.writeValueAsString(this.parcelableDatosOrden)).apply()
            preferences.edit().putString("direccionSuc", this.varDireccion).apply()

        }
    }

    private fun getExtraParcelable(): DatosOrden?{
        val preferences = getSharedPreferences("SessionInfo",
            Context.MODE_PRIVATE
        )
        // The stored order is read back from the session preferences; an empty string means no
        // order, and then the current field is returned unchanged.
        val stringobj : String = preferences.getString("MiOrden", "")!!
        // Only a non-empty string is parsed; a malformed one makes readValue throw here.
        if(stringobj != ""){
            this.parcelableDatosOrden = jacksonObjectMapper().readValue<DatosOrden>(stringobj)
        }
        return this.parcelableDatosOrden
    }
}
