/*
 * Shows one branch's details and carries the customer's in-progress order between screens.
 * onCreate reads the branch id, name and address from the launching intent and, through
 * obtenerVariables, restores a stored DatosOrden from the "SessionInfo" preferences.
 * setDatosSucursal then fetches the branch on a background thread and fills the views on the UI
 * thread. The order button and back navigation both pack the same extras with guardarVariables,
 * save the order with setExtraParcelable, start the next activity and finish this one, so the
 * order passes between screens only as the JSON string under "MiOrden".
 */
package com.gallevio.mangiamos

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_detalle_restaurante.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import unnamed.CallHandler
import unnamed.avisoDeFalla
import unnamed.DatosOrden
import unnamed.DetallesSucursal
import unnamed.Puntos

class DetalleRestauranteActivity : AppCompatActivity() {

    /**
     * Kept as the string from the "id" extra and converted with toInt() wherever it is compared or
     * sent to the server.
     */
    private var idsucursal: String? = ""
    private var varNombre: String? = ""
    private var varDireccion: String? = ""
    private var stripeSucursal: String? = ""
    /**
     * Filled only after a 200 response; until then guardarVariables passes an empty boolean array.
     */
    private var serviciosActivos: MutableList<Boolean> = arrayListOf()
    /**
     * Placeholder order with branch 0, replaced by the stored order when one exists or by a fresh
     * order when the user orders from another branch.
     */
    private var parcelableDatosOrden: DatosOrden? = DatosOrden(0,  0, "", "", "", "", "", "", 0.0, "", "", "", "", 0.0, 0.0, arrayListOf(),  arrayListOf(), 0.0,  0.0)

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_detalle_restaurante)

        // The inflated bar view is passed to setDatosSucursal, which writes the branch name and
        // address into its title and subtitle.
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.custom_action_bar, null)
        val params = ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER)
        supportActionBar!!.setCustomView(view, params)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        // Branch data and the stored order are loaded only when the activity was started with
        // extras.
        if(intent.extras != null) {
            obtenerVariables()
            setDatosSucursal(view)
        }

        btnPedido.setOnClickListener {
            val intent = Intent(this, TipoPedidoActivity::class.java)
            intent.putExtras(guardarVariables())

            // If the stored order belongs to this branch (stored idsucursal 5 and id "5"), it is
            // kept with its contents. Otherwise points are refreshed and the order is replaced by
            // an empty one for this branch.
            if((idsucursal!!.toInt() == parcelableDatosOrden?.idsucursal)) {
                parcelableDatosOrden?.idsucursal = idsucursal!!.toInt()
            } else {
                cargarPuntos()
                parcelableDatosOrden =  DatosOrden(idsucursal!!.toInt(), 0, "", "", "", "", "", "", 0.0, "", "", "", "", 0.0, 0.0, arrayListOf(), arrayListOf(), 0.0 ,  0.0)
            }

            // The order is written to preferences before the next activity starts, so that
            // activity can read "MiOrden".
            setExtraParcelable(parcelableDatosOrden)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Routes the hardware back key through onBackPressed, so it returns to MapsActivity with the
     * saved order.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                onBackPressed()
                // Consumed, so the default key-up handling does not go back a second time.
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The action bar home button takes the same path as back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Does not call super. It opens MapsActivity with the branch extras and the saved order, then
     * finishes this screen.
     */
    override fun onBackPressed() {
        val intent = Intent(this, MapsActivity::class.java)
        intent.putExtras(guardarVariables())
        setExtraParcelable(parcelableDatosOrden)
        startActivity(intent)
        finish()
    }

    private fun setDatosSucursal(view: View) {
        // avisoDeFalla() is passed as doAsync's exception handler. The network call runs off the
        // main thread, and parsing and view updates run in uiThread.
        doAsync(avisoDeFalla()) {
            val data = CallHandler().DetalleSucursal(idsucursal!!.toInt())

            uiThread {
                val objectMapper = jacksonObjectMapper()
                val detalleSucursal: DetallesSucursal = objectMapper.readValue(data)

                // Any other status leaves the views unchanged, serviciosActivos empty and the
                // order button in its layout state.
                if(detalleSucursal.status == 200) {

                    // 0=Drivethru / 1=Recoger / 2=Domicilio / 3=Comer ahí
                    serviciosActivos.add(0, detalleSucursal.drivethru!!)
                    // Indexed adds succeed because each index equals the list's current size,
                    // since the list starts empty.
                    serviciosActivos.add(1, detalleSucursal.recoger!!)
                    serviciosActivos.add(2, detalleSucursal.servicioadomicilio!!)
                    serviciosActivos.add(3, detalleSucursal.comerahi!!)

                    val titulo = view.findViewById<TextView>(R.id.actionbar_title)
                    val subtitulo = view.findViewById<TextView>(R.id.actionbar_subtitle)
                    // Name, address and the stripe value are stored in fields because
                    // guardarVariables and setExtraParcelable read them later.
                    varNombre = detalleSucursal.nombre
                    varDireccion = detalleSucursal.direccion
                    stripeSucursal = detalleSucursal.stripe
                    titulo.text = detalleSucursal.nombre
                    subtitulo.text = detalleSucursal.direccion

                    ciudad.text = detalleSucursal.ciudad
                    // Picasso loads the image asynchronously into imgSucursal.
                    Picasso.get().load(detalleSucursal.imagen).into(imgSucursal)
                    hrLunes.text = detalleSucursal.horariolunes
                    hrMartes.text = detalleSucursal.horariomartes
                    hrMiercoles.text = detalleSucursal.horariomiercoles
                    hrJueves.text = detalleSucursal.horariojueves
                    hrViernes.text = detalleSucursal.horarioviernes
                    hrSabado.text = detalleSucursal.horariosabado
                    hrDomingo.text = detalleSucursal.horariodomingo

                    if(detalleSucursal.drivethru){
                        findViewById<ImageView>(R.id.checkDrive).setImageResource(R.drawable.icon_check_on)
                    } else {
                        findViewById<ImageView>(R.id.checkDrive).setImageResource(R.drawable.icon_check_off)
                    }
                    if(detalleSucursal.recoger){
                        findViewById<ImageView>(R.id.checkRecoger).setImageResource(R.drawable.icon_check_on)
                    } else {
                        findViewById<ImageView>(R.id.checkRecoger).setImageResource(R.drawable.icon_check_off)
                    }
                    if(detalleSucursal.comerahi){
                        findViewById<ImageView>(R.id.checkComer).setImageResource(R.drawable.icon_check_on)
                    } else {
                        findViewById<ImageView>(R.id.checkComer).setImageResource(R.drawable.icon_check_off)
                    }
                    if(detalleSucursal.servicioadomicilio){
                        findViewById<ImageView>(R.id.checkDomicilio).setImageResource(R.drawable.icon_check_on)
                    } else {
                        findViewById<ImageView>(R.id.checkDomicilio).setImageResource(R.drawable.icon_check_off)
                    }

                    if(detalleSucursal.abierto!!) {
                        findViewById<TextView>(R.id.statusSucursal).text = "ABIERTO"
                        findViewById<TextView>(R.id.statusSucursal).setTextColor(getColor(R.color.colorGreen))
                    } else {
                        findViewById<TextView>(R.id.statusSucursal).text = "CERRADO"
                        findViewById<TextView>(R.id.statusSucursal).setTextColor(getColor(R.color.colorGray))
                    }

                    // Ordering is enabled only when both flags are true. A branch that is open but
                    // has ordernarporinternet false gets a disabled button.
                    btnPedido.isEnabled = detalleSucursal.ordernarporinternet!! == true && detalleSucursal.abierto == true

                    findViewById<ImageView>(R.id.btnLlamar).setOnClickListener{
                        // ACTION_DIAL only fills in the number in the dialer; the user still
                        // places the call.
                        val intent = Intent(Intent.ACTION_DIAL).apply {
                            this.data = Uri.parse("tel:" + detalleSucursal.telefono)
                        }
                        startActivity(intent)
                    }

                    findViewById<ImageView>(R.id.btnLlegar).setOnClickListener {
                        // The geo URI centres the map on the coordinates and queries the same
                        // point, with the branch name as label, for example
                        // geo:19.4,-99.1?q=19.4,-99.1(Centro).
                        val intent = Intent(Intent.ACTION_VIEW,
                                Uri.parse("geo:" + detalleSucursal.latitud + "," + detalleSucursal.longitud + "?q=" + detalleSucursal.latitud +"," +detalleSucursal.longitud +"(" + detalleSucursal.nombre + ")"))
                        startActivity(intent)
                    }

                }
            }
        }
    }

    /**
     * These keys match the ones obtenerVariables reads, so screens that send the bundle back here
     * restore the same branch.
     */
    private fun guardarVariables(): Bundle {
        val datos = Bundle()

        datos.putString("nombre", varNombre)
        datos.putString("direccion", varDireccion)
        datos.putString("id", idsucursal)
        datos.putBooleanArray("serviciosActivos", serviciosActivos.toBooleanArray())

        return datos
    }

    private fun obtenerVariables() {
        val extras = intent.extras

        if(extras != null) {
            idsucursal = extras.getString("id")
            varNombre = extras.getString("nombre")
            varDireccion = extras.getString("direccion")
            // getExtraParcelable assigns the field as well as returning it. When no order is
            // stored, the current value is kept.
            parcelableDatosOrden = if (getExtraParcelable() != null) getExtraParcelable() else parcelableDatosOrden
        }
    }

    /**
     * A null value stores an empty string, which getExtraParcelable treats as no order. The JSON
     * written is that of the field parcelableDatosOrden, which every call here passes.
     */
    private fun setExtraParcelable(value: DatosOrden?) {
        val pref = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE)
        if(value == null) {
            pref.edit().putString("MiOrden", "").apply()
        } else  {
            pref.edit().putString("MiOrden", jacksonObjectMapper().writeValueAsString(parcelableDatosOrden)).apply()
            pref.edit().putString("direccionSuc", varDireccion).apply()
        }

        // Branch name and the stripe value are saved whether or not an order exists, while the
        // address is saved only with an order.
        pref.edit().putString("nombreSucursal", varNombre).apply()
        pref.edit().putString("stripeSucursal", stripeSucursal).apply()
    }

    private fun getExtraParcelable(): DatosOrden? {
        val pref = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE)
        // Missing keys default to an empty string, which leaves parcelableDatosOrden unchanged.
        val objData = pref.getString("MiOrden", "")!!

        if(objData != "") {
            parcelableDatosOrden = jacksonObjectMapper().readValue(objData)
        }

        return parcelableDatosOrden
    }

    private fun cargarPuntos() {
        val pref = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE)
        // A userid of 0, the default when the key is missing, means no points are requested.
        var idusuario = pref.getInt("userid", 0)

        if(idusuario != 0) {
            // The request runs in the background while onCreate's listener continues. The next
            // activity may start before "puntos" is updated, and the value is stored only on
            // status 200.
            doAsync {
                val obtenerPuntos = CallHandler().ObtenerPuntos(idusuario)
                val objectMapper = jacksonObjectMapper()
                val puntos: Puntos =  objectMapper.readValue(obtenerPuntos)

                if(puntos.status != null && puntos.status == 200) {
                    pref.edit().putString("puntos", puntos.mensaje).apply()
                }
            }
        }
    }

}
