/*
 * Lets the user pick a service type for an order at a branch, hiding the rows that the incoming
 * extras mark as inactive, then opens either the product-category menu or the delivery-address
 * screen. Branch id, name, address and the four service flags arrive as Intent extras, and
 * guardarVariables packs them again for every outgoing screen, including the restaurant detail
 * screen rebuilt on back. The order being built (DatosOrden) travels separately, as JSON under
 * "MiOrden" in the "SessionInfo" preferences. It is read in obtenerVariables and written back with
 * its new tipo before each navigation. The stored user id gates home delivery.
 */
package com.gallevio.mangiamos

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import unnamed.DatosOrden

class TipoPedidoActivity : AppCompatActivity() {

    lateinit var mView: View
    /**
     * The order being built; it stays null when no saved order exists, in which case the tipo
     * assignments in the click handlers do nothing and "MiOrden" is stored as an empty string.
     */
    private var parcelableDatosOrden: DatosOrden? = null
    var idsucursal : String? = ""
    var varNombre : String? = ""
    var varDireccion : String? = ""
    /**
     * Four flags indexed as drive-thru, pick-up, delivery and dine-in, matching the rows hidden in
     * onCreate; the list is empty until obtenerVariables fills it from the extras.
     */
    private var serviciosActivos: MutableList<Boolean> = mutableListOf()
    var idusuario : Int = 0

    /** Pagina responsable de darle al usuario elegir el tipo de servicio que va a pedir.
     *  Drive-thru, recoger y comer ahí llevan al menú de categorías de productos.
     *  Servicio a domicilio requiere sesión iniciada y lleva a confirmar la dirección de envío.
     **/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tipo_pedido)

        //----------------------OBTENCIÓN DE LA SESIÓN DE USUARIO----------------------
        val pref = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE)
        // Zero stands for no session, since getInt returns the 0 default when "userid" is absent;
        // the delivery button checks this value.
        idusuario = pref.getInt("userid", 0)
        mView = layoutInflater.inflate(R.layout.custom_action_bar, null)

        val layout = ActionBar.LayoutParams(
            ActionBar.LayoutParams.WRAP_CONTENT,
            ActionBar.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        )
        //----------------------OBTENCIÓN DE LA ARGUMENTOS DEL INTENT----------------------
        if (intent.extras != null) {
            // Only runs when extras exist; the four index reads below expect the boolean array to
            // hold entries 0 to 3 in drive-thru, pick-up, delivery, dine-in order.
            obtenerVariables()
            if (!serviciosActivos[0]) {
                findViewById<TableRow>(R.id.btnDrive).visibility = View.GONE
            }
            if (!serviciosActivos[1]) {
                findViewById<TableRow>(R.id.btnRecoger).visibility = View.GONE
            }
            if (!serviciosActivos[2]) {
                findViewById<TableRow>(R.id.btnEnvio).visibility = View.GONE
            }
            if (!serviciosActivos[3]) {
                findViewById<TableRow>(R.id.btnComer).visibility = View.GONE
            }
        }
        //----------------------FORMATEO DEL HEADER----------------------
        val actionbarTitle = mView.findViewById<TextView>(R.id.actionbar_title)
        val actionbarSubtitle =
            mView.findViewById<TextView>(R.id.actionbar_subtitle)
        actionbarTitle.text = varNombre
        actionbarSubtitle.text = varDireccion

        // Replaces the default title with the inflated view, centered by the layout params built
        // above; the title display is turned off so the two do not overlap.
        supportActionBar!!.setCustomView(mView, layout)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        //----------------------ASIGNACIÓN DE EVENTOS----------------------
        findViewById<TableRow>(R.id.btnDrive).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                val intent = Intent(this@TipoPedidoActivity, MenuCategoriaProductosActivity::class.java)
                // Setting tipo before setExtraParcelable matters, because the saved JSON is what
                // later screens read, so the stored order carries the chosen service type.
                parcelableDatosOrden?.tipo = "drivethru"
                val b = guardarVariables()
                intent.putExtras(b)
                setExtraParcelable(parcelableDatosOrden)
                intent.putExtras(b)
                startActivity(intent)
            }
        })
        //----------------------ASIGNACIÓN DE EVENTOS----------------------
        findViewById<TableRow>(R.id.btnRecoger).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                val intent = Intent(this@TipoPedidoActivity, MenuCategoriaProductosActivity::class.java)
                parcelableDatosOrden?.tipo = "recoger"
                val b = guardarVariables()
                intent.putExtras(b)
                setExtraParcelable(parcelableDatosOrden)
                intent.putExtras(b)
                startActivity(intent)
            }
        })
        //----------------------ASIGNACIÓN DE EVENTOS----------------------
        findViewById<TableRow>(R.id.btnComer).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                val intent = Intent(this@TipoPedidoActivity, MenuCategoriaProductosActivity::class.java)
                parcelableDatosOrden?.tipo = "comerahi"
                val b = guardarVariables()
                intent.putExtras(b)
                setExtraParcelable(parcelableDatosOrden)
                intent.putExtras(b)
                startActivity(intent)
            }
        })
        //----------------------ASIGNACIÓN DE EVENTOS----------------------
        findViewById<TableRow>(R.id.btnEnvio).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                // Delivery needs a signed-in user; with idusuario still 0, only a toast is shown
                // and no screen opens.
                if (idusuario != 0) {
                    val intent = Intent(
                        this@TipoPedidoActivity,
                        ConfirmarDireccionEnvioActivity::class.java
                    )
                    parcelableDatosOrden?.tipo = "servicioadomicilio"
                    intent.putExtras(guardarVariables())
                    setExtraParcelable(parcelableDatosOrden)
                    startActivity(intent)
                } else {
                    Toast.makeText(
                        applicationContext,
                        "Debe iniciar sesión primero",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })
    }
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is handled by the custom onBackPressed, which rebuilds the restaurant detail
            // screen from the branch id, name and address; the key is consumed so it runs once.
            onBackPressed()
            return true
        }
        return super.onKeyDown(keyCode, event)

    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Finishes this activity and starts a fresh detail screen with the same branch extras, saving
     * the order first so the detail screen can read it back.
     */
    override fun onBackPressed() {
        val intent = Intent(this, DetalleRestauranteActivity::class.java)
        val b = guardarVariables()

        this.finish()
        setExtraParcelable(parcelableDatosOrden)
        intent.putExtras(b)
        startActivity(intent)
    }
    private fun guardarVariables(): Bundle {
        val b = Bundle()
        b.putString("id", idsucursal)
        b.putString("nombre", varNombre)
        b.putString("direccion", varDireccion)
        // Sends the flags as an array in the same index order, so any screen that returns here can
        // rebuild the same visible rows.
        b.putBooleanArray("serviciosActivos", serviciosActivos.toBooleanArray())

        return b
    }

    private fun obtenerVariables() {
        val b = intent.extras
        if (b != null) {
            // Prefers the order saved in preferences. getExtraParcelable also assigns the field
            // itself, and it is called twice here, parsing the stored JSON on each call.
            parcelableDatosOrden = if (getExtraParcelable() != null){
                getExtraParcelable()
            }else{
                parcelableDatosOrden
            }
            // The !! throws a NullPointerException when the "serviciosActivos" key is missing from
            // the extras.
            serviciosActivos = b.getBooleanArray("serviciosActivos")!!.toMutableList()
            varNombre = b.getString("nombre")
            varDireccion = b.getString("direccion")
            idsucursal = b.getString("id")
        }
    }
    private fun setExtraParcelable(parcelable: DatosOrden?) {
        val pref = this.getSharedPreferences(
            "SessionInfo",
            Context.MODE_PRIVATE
        )
        // A null order is stored as an empty string, which getExtraParcelable reads as having no
        // saved order.
        if(parcelable == null){
            pref.edit().putString("MiOrden", "")
                .apply()
        }else{
            // Serializes the field rather than the parameter; every call in this class passes that
            // same field, so both hold the same object.
            pref.edit().putString("MiOrden", jacksonObjectMapper().writeValueAsString(parcelableDatosOrden))
                .apply()
        }
    }
    private fun getExtraParcelable(): DatosOrden? {
        val pref = this.getSharedPreferences(
            "SessionInfo",
            Context.MODE_PRIVATE
        )
        // With the "" default, a missing key reads the same as an empty one.
        val ordenGuardada: String = pref.getString("MiOrden", "")!!
        // An empty value leaves the field unchanged, so the method returns whatever order the
        // activity already holds, which can be null.
        if(ordenGuardada !=""){
            parcelableDatosOrden = jacksonObjectMapper().readValue<DatosOrden>(ordenGuardada)
        }

        return parcelableDatosOrden
    }
}
