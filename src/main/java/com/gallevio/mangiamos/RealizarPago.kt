/*
 * Takes card details on a payment screen, turns them into a Stripe token, sends the stored order
 * with that token to the backend, and then opens RespuestaPago with the reply. onCreate loads the
 * order JSON from shared preferences on a background thread and reads the user id and publishable
 * key. It attaches a watcher that picks a card-brand icon and groups digits in fours, and fills
 * the fields from a saved comma-separated card file. The pay button checks the fields, writes the
 * last known location into the order, builds an idempotency string, tokenises the card, and in the
 * success callback serialises and posts the order. parcelableDatosOrden is shared state written by
 * the background loader, the location callback and the token callback.
 */
package com.gallevio.mangiamos

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.textfield.TextInputEditText
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentConfiguration
import com.stripe.android.Stripe
import com.stripe.android.model.Card
import com.stripe.android.model.Token
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.activity_realizar_pago.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import unnamed.CallHandler
import unnamed.DatosOrden
import unnamed.OrdenGenerada
import unnamed.ProductoOrdenes
import unnamed.Puntos
import unnamed.RecompensaOrdenes
import unnamed.avisoDeFalla

class RealizarPago : AppCompatActivity() {
        private var userId:Int = 0
        private var publishKey = ""
        /**
         * Rebuilt on each pay click as the formatted current time followed by idusuario and
         * idsucursal, joined with no separator.
         */
        var idempotency= ""
        /**
         * Starts as an empty order with zeroed numbers and empty lists so the callbacks have an
         * object to write into. obtenerVariables replaces the whole object when a saved order
         * exists.
         */
        private var parcelableDatosOrden: DatosOrden? = DatosOrden(0,0,"","","","","","",0.0,"","","","",0.0,0.0, arrayListOf<ProductoOrdenes>(), arrayListOf<RecompensaOrdenes>(),0.0,0.0)
        /**
         * The card formatter uses this character both to strip separators and to insert them.
         */
        private val space = ' '
        private lateinit var stripe: Stripe
        lateinit var txtCardView: TextInputEditText
        /**
         * Index positions match listOfPattern: 0 Visa, 1 Mastercard, 2 American Express.
         * Reordering either list changes which icon a prefix shows.
         */
        var imageArray = arrayOf(R.drawable.visa_card_on, R.drawable.mastercard_card_on, R.drawable.american_card_on)
        private lateinit var fusedLocationClient: FusedLocationProviderClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_realizar_pago)
        txtCardView = findViewById(R.id.txtCard)
        // Default icon shown before enough digits are typed to match a pattern.
        txtCardView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mastercard_card_on, 0);
        // The order is parsed off the main thread, so until that finishes the field still holds
        // the empty placeholder.
        doAsync {
            obtenerVariables()
        }

        val sharedPref = this.getSharedPreferences("SessionInfo", Context.MODE_PRIVATE)
        userId = sharedPref.getInt("userid", 0)
        publishKey = sharedPref.getString("stripeSucursal","")!!

        // This client is replaced on every pay click by one built from PaymentConfiguration's key.
        stripe = Stripe(this, publishKey)
        try {
            //VALIDACION TARJETA
            txtCard.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                    val strCardNumber = s.toString()
                    // Each pattern matches exactly a two-digit prefix. For example, "52" matches
                    // ^5[1-5]$ at index 1 and shows the Mastercard icon. With no match, the icon
                    // stays as it was.
                    if (strCardNumber.length >= 2) {
                        val listOfPattern = listOfPattern()
                        val ptCount = listOfPattern.size

                        for (ptIterator in 0..(ptCount - 1)) {
                            if (strCardNumber.substring(0,2).matches(listOfPattern[ptIterator])) {
                                txtCardView.setCompoundDrawablesWithIntrinsicBounds(0, 0, imageArray[ptIterator], 0);
                            }
                        }
                    }
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun afterTextChanged(s: Editable) {

                    // The first pass removes every space not at a group boundary (index 4, 9, 14…,
                    // where (i+1)%5 == 0) and any trailing space. i-- re-checks the character that
                    // shifted into the gap, so "12 34" loses its space at index 2 while "1234 5"
                    // keeps index 4.
                    var i = 0
                    while (i < s.length) {
                        if (space == s[i]) {
                            if ((i + 1) % 5 != 0 || i + 1 == s.length) {
                                s.delete(i, i + 1)
                                i--
                            }
                        }
                        i++
                    }
                    // The second pass puts a space in front of any digit at a boundary index, so
                    // "12345" becomes "1234 5". These edits fire the watcher again, but on the
                    // re-run both passes leave "1234 5" unchanged and the text settles.
                    var i2 = 4
                    while (i2 < s.length) {
                        val c = s[i2]
                        if ("0123456789".indexOf(c) >= 0) {
                            s.insert(i2, "" + space)
                        }
                        i2 += 5

                    }
                }
            })

            // CARGA DATOS DE TARJETA GUARDADA
            val fl = applicationContext.openFileInput("card_data")
            var data = ""
            fl.bufferedReader().use {
                // Lines are joined back with newlines so the whole file is one string before
                // splitting on commas.
                it.forEachLine { line -> data += if (data.isEmpty()) line else "\n" + line }
            }
            data.split(",").toTypedArray().also { datos ->
                val txtTitular = findViewById<TextView>(R.id.txtTitular)
                txtTitular.text = datos[0]
                // Setting the number fires the watcher, so the saved number is regrouped and its
                // brand icon chosen.
                txtCard.setText(datos[1])
                txtMes.setText(datos[2])
                txtYear.setText(datos[3])
            }
        }catch (e:Exception){
            // sin datos de tarjeta guardados
        }

        try {
            /** INICIALIZA CONFIG DE PAGO */
            PaymentConfiguration.init(applicationContext, publishKey)

            /** BOTON PAGAR **/
                val btnPagar =  findViewById<Button>(R.id.btnPagar)
                btnPagar.setOnClickListener(object: View.OnClickListener{
                    override fun onClick(p0: View?) {
                        // Only emptiness is checked here. Stripe judges whether the card is valid,
                        // and its rejection arrives in onError.
                        if(txtCard.text.toString() == "" || txtMes.text.toString() == "" || txtYear.text.toString() == "" || txtCvv.text.toString() == ""){
                            Toast.makeText(baseContext, "Llene todos los campos", Toast.LENGTH_LONG).show()
                            return
                        }
                        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this@RealizarPago)
                        // lastLocation answers asynchronously. Coordinates are copied only when a
                        // fix is returned, and a null location leaves the order's previous values.
                        fusedLocationClient.lastLocation
                            .addOnSuccessListener(this@RealizarPago, object : OnSuccessListener<Location> {
                                override fun onSuccess(location: Location?) {
                                if (location != null) {
                                    parcelableDatosOrden?.latitud = location.latitude
                                    parcelableDatosOrden?.longitud = location.longitude
                                }
                            }
                        })
                        var date = getCurrentDateTime();


                        // The pattern runs the date and hour together. Because it stops at
                        // seconds, two clicks within the same second for the same user and branch
                        // give the same string.
                        var dateInString = date.toString("yyyy-MM-ddHH:mm:ss")
                        idempotency = dateInString + parcelableDatosOrden?.idusuario + parcelableDatosOrden?.idsucursal
                        /** OBTIENE DATOS DE TARJETA INGRESADOS EN EL FORMULARIO.*/
                        val card = Card.create(txtCard.text.toString(), Integer.parseInt(txtMes.text.toString()), Integer.parseInt(txtYear.text.toString()), txtCvv.text.toString())
                        /** PROGRESS BAR */
                        val progressBar = findViewById<ProgressBar>(R.id.loading)

                        progressBar.visibility = View.VISIBLE
                        /** EJECUTA PROCESO DE PAGO **/
                        stripe = Stripe(
                            applicationContext,
                            PaymentConfiguration.getInstance(applicationContext).publishableKey
                        )
                        stripe.createToken(
                            card,
                            idempotency,
                            object : ApiResultCallback<Token> {
                                override fun onSuccess(result: Token) {
                                    // The token id and the paid status are set on the order before
                                    // it is serialised, so they travel in the posted JSON.
                                    parcelableDatosOrden?.tokenstripe = result.id
                                    parcelableDatosOrden?.lugarpago  = "movil"
                                    parcelableDatosOrden?.estatus    = "pagado"
                                    var orderPayment = jacksonObjectMapper().writeValueAsString(parcelableDatosOrden)

                                    // A failed submission or an unreadable reply stops the progress bar and says so.
                                    doAsync({
                                        runOnUiThread { progressBar.visibility = View.GONE }
                                        avisoDeFalla()(it)
                                    }) {

                                        // Blocking network call inside the background block. An
                                        // exception here or during parsing goes to the failure
                                        // handler above.
                                        var response = CallHandler().GenerarOrden(orderPayment)
                                        var respuesta = jacksonObjectMapper().readValue<OrdenGenerada>(response, object : TypeReference<OrdenGenerada>(){})
                                        // Points are read back once the order has taken the reward's cost.
                                        if(parcelableDatosOrden?.recompensaOrdenes?.size != 0){
                                            cargarPuntos()
                                        }

                                        // Back on the main thread, the reply's mensaje and status
                                        // are passed as extras under responsePedido and
                                        // statusPedido.
                                        uiThread {
                                            progressBar.visibility = View.GONE
                                            val intent = Intent(applicationContext, RespuestaPago::class.java)
                                            val bundle = Bundle()
                                            Log.d("resp", respuesta.mensaje.toString())
                                            bundle.putString("responsePedido", respuesta.mensaje)
                                            bundle.putInt("statusPedido", respuesta.status!!)
                                            intent.putExtras(bundle)
                                            startActivity(intent)
                                        }
                                    }
                                }
                                // Token creation failed, so nothing is sent to the backend. The
                                // user is asked to check the entered data.
                                override fun onError(e: Exception) {
                                    Toast.makeText(baseContext, "Ocurrio un error, verifique la información ingresada", Toast.LENGTH_LONG).show()
                                    progressBar.visibility = View.GONE
                                }
                            }
                        )
                    }
                })

        } catch (e: Exception) {
            // Catches failures while initialising the payment configuration and wiring the button.
            // Exceptions thrown later inside the click handler do not reach here.
            Log.d("error", e.message.toString())
        }

    }
    /**
     * Member extension, visible only inside this activity. It formats with the device's default
     * locale unless another one is passed.
     */
    fun Date.toString(format: String, locale: Locale = Locale.getDefault()): String {
        val formatter = SimpleDateFormat(format, locale)
        return formatter.format(this)
    }

    internal fun getCurrentDateTime(): Date {
        return Calendar.getInstance().time
    }

    /**
     * Reads the order JSON saved under MiOrden. A missing or empty entry keeps the placeholder
     * order.
     */
    private fun obtenerVariables(){
        val prefs = getSharedPreferences("SessionInfo", MODE_PRIVATE)
        val orden = prefs.getString("MiOrden", "")
        if (orden != "") {
            parcelableDatosOrden = jacksonObjectMapper().readValue<DatosOrden>(
                orden!!,
                object : TypeReference<DatosOrden>() {})
        }
    }
    /**
     * Runs its own background task even when called from one. Only a 200 status stores mensaje
     * under "puntos", and any other status leaves preferences unchanged.
     */
    internal fun cargarPuntos() {
        doAsync {
            var response = CallHandler().ObtenerPuntos(userId)
            var respuesta = jacksonObjectMapper().readValue<Puntos>(
                response,
                object : TypeReference<Puntos>() {})

            when (respuesta.status) {
                200 -> {
                    val prefs = getSharedPreferences("SessionInfo", MODE_PRIVATE)
                    prefs.edit().putString("puntos",respuesta.mensaje).apply()
                }
            }
        }
    }

    /**
     * Prefix ranges are Visa 40–49, Mastercard 51–55 and American Express 34 or 37. The insertion
     * order must match imageArray.
     */
    fun listOfPattern(): ArrayList<Regex> {
        val ptVisa = Regex("^4[0-9]$")
        val ptMasterCard = Regex("^5[1-5]$")
        val ptAmeExp = Regex("^3[47]$")

        val listOfPattern = ArrayList<Regex>()
        listOfPattern.add(ptVisa)
        listOfPattern.add(ptMasterCard)
        listOfPattern.add(ptAmeExp)


        return listOfPattern
    }

    }
