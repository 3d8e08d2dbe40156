/*
 * Shows the signed-in user's pending order, which is kept as JSON under "MiOrden" in the
 * "SessionInfo" preferences. It prices the order, lets the user delete items, and sends them on to
 * payment. onCreateView starts a configuration fetch, then a second background task:
 * obtenerVariables loads the order, obtenerDetalles fetches each product's details, and the task
 * waits for the configuration. Only then do cargarLista and calcularTotal fill the screen on the
 * UI thread. parcelableDatosOrden is the shared state that deletions and checkout change and write
 * back through guardarVariables.
 */
package com.gallevio.mangiamos

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import unnamed.CallHandler
import unnamed.avisoDeFalla
import unnamed.Configuracion
import unnamed.DatosOrden
import unnamed.DetallesProducto
import unnamed.ListaPedidosHandler
import unnamed.ProductoOrdenes
import unnamed.RecompensaOrdenes

class MiordenFragment : Fragment() {
    lateinit var grid: ListaPedidosHandler
    var listaDetalles: ArrayList<DetallesProducto>? = null
    private var varDireccion: String? = ""
    private lateinit var mi_ordenView: View
    /**
     * Default empty order, kept when nothing is saved under "MiOrden"; its empty productoOrdenes
     * list leads to the empty-order image.
     */
    private var parcelableDatosOrden: DatosOrden? = DatosOrden(0,0,"","","","","","",0.0,"","","","",0.0,0.0,ArrayList<ProductoOrdenes>(),ArrayList<RecompensaOrdenes>(),0.0,0.0)
    /**
     * Fixed fee, added once to every total after the discount and before IVA.
     */
    val costoApp = 5.0
    var total: Double = 0.0
    var descuento: Double = 0.0
    var ivaPorc = 0.0
    var envio = 0.0
    var bundle: Bundle? = null
    var imagen : String? = ""
    var tipo: String? = ""
    var descripcion: String? = ""
    var cantidad: Int? = 0
    init {
        bundle = activity?.intent?.extras
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.mi_ordenView = inflater.inflate(R.layout.fragment_miorden, container, false)

        listaDetalles = ArrayList()

        // A stored userid of 0 means no session, which shows LoggedOffView instead of loading the
        // order.
        val sharedPreferences = activity!!.getSharedPreferences("SessionInfo", Context.MODE_PRIVATE)
        var userId = sharedPreferences.getInt("userid",0)
        val nombreSucursal = sharedPreferences.getString("nombreSucursal","")

        varDireccion =  sharedPreferences.getString("direccionSuc","")
        // ivaPorc and envio stay 0.0 until this callback runs. The total below waits for this task,
        // so its callback is queued after this one.
        val configuracion = doAsync {
            val extra = CallHandler().ObtenerConfiguracion()
            val confi = jacksonObjectMapper().readValue<Configuracion>(extra)
            uiThread {
                try {
                    ivaPorc = confi.iva
                    envio = confi.servicioadomicilio

                } catch (ex: Exception) {
                    Toast.makeText(context, ex.message, Toast.LENGTH_LONG).show()
                }
            }
        }


        if (userId != 0) {

            // Background task; failures go to the handler from avisoDeFalla instead of the UI
            // callback.
            doAsync(activity?.avisoDeFalla()) {
                obtenerVariables()
                val extra = parcelableDatosOrden?.productoOrdenes
                // One blocking server call per real product, appended to listaDetalles in order,
                // skipping the idproducto 0 reward entry.
                obtenerDetalles(extra!!)
                configuracion.get()
                uiThread {
                    // An order holding only the reward placeholder counts as empty and shows
                    // imgOrdenVacia.
                    if(parcelableDatosOrden?.productoOrdenes!!.filter { it.idproducto != 0 }.size>0) {
                        cargarLista()
                        mi_ordenView.findViewById<TextView>(R.id.txtSucursal).text = "$nombreSucursal, $varDireccion"
                        if(parcelableDatosOrden?.tipo!!.contains("comerahi"))
                            // Rewrites the stored tipo itself, so the readable text is what later
                            // saves keep.
                            parcelableDatosOrden?.tipo = "comer ahi"
                        mi_ordenView.findViewById<TextView>(R.id.txtTipoPedido).text = parcelableDatosOrden?.tipo
                        // The address is shown only when enviocalle's text is not empty, otherwise
                        // "N/A".
                        mi_ordenView.findViewById<TextView>(R.id.txtDireccionEnvio).text = if (parcelableDatosOrden?.enviocalle.toString().length > 0) "${parcelableDatosOrden?.enviocalle} ${parcelableDatosOrden?.envionumero}, ${parcelableDatosOrden?.enviociudad}" else "N/A"
                        calcularTotal()
                    }
                    else {
                        mi_ordenView.findViewById<ImageView>(R.id.imgOrdenVacia).visibility = View.VISIBLE
                        mi_ordenView.findViewById<ConstraintLayout>(R.id.LoggedInView).visibility = View.GONE
                        mi_ordenView.findViewById<ConstraintLayout>(R.id.LoggedOffView).visibility = View.GONE
                    }
                }
            }

        } else {
            mi_ordenView.findViewById<ConstraintLayout>(R.id.LoggedOffView).visibility = View.VISIBLE
            mi_ordenView.findViewById<ConstraintLayout>(R.id.LoggedInView).visibility = View.GONE
        }

        mi_ordenView.findViewById<Button>(R.id.btnLogin).setOnClickListener {
            val intent = Intent(activity,IniciarSesionActivity::class.java)
            activity?.startActivity(intent)
            activity?.finish()
        }
        mi_ordenView.findViewById<Button>(R.id.btnPedido).setOnClickListener {
            // The placeholder is dropped before counting, so a reward-only order is refused here
            // and stays without it in memory.
            parcelableDatosOrden?.productoOrdenes?.removeIf{it.idproducto ==0}
            if(parcelableDatosOrden?.productoOrdenes!!.size==0){
                Toast.makeText(context, "Debes agregar productos a tu orden para proceder", Toast.LENGTH_LONG).show()
            }else{
                // The 150 minimum applies to the full total, which already includes the fee,
                // delivery and IVA. It is only checked when the shown type is exactly
                // "servicioadomicilio".
                if(total < 150 && mi_ordenView.findViewById<TextView>(R.id.txtTipoPedido).text=="servicioadomicilio") {
                    Toast.makeText(context, "El pedido debe ser mayor a 150 pesos para el servicio a domicilio", Toast.LENGTH_LONG)
                        .show()
                }else {
                    parcelableDatosOrden?.productoOrdenes?.removeIf{it.idproducto ==0}
                    parcelableDatosOrden?.apply {
                        // The user's notes are copied into the order just before it is saved for
                        // payment.
                        observaciones = requireView().findViewById<EditText>(R.id.txtObservaciones).text.toString()
                    }
                    guardarVariables(parcelableDatosOrden)
                    val mainFragmentIntent = Intent(activity, RealizarPago ::class.java)
                    startActivity(mainFragmentIntent)
                }
            }
        }
        return mi_ordenView
    }
    override fun onOptionsItemSelected(item: MenuItem):Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun onBackPressed() {
        // Leaves this screen by popping the activity's fragment back stack.
        activity!!.supportFragmentManager.popBackStack()
    }

    private fun borrarProductoPopUp(context: Context?, idproducto:Int, idvariacion:Int,nombre: String) {
        AlertDialog.Builder(context)
            .setTitle("¿Desea eleminar este pedido?")
            .setMessage(nombre)
            .setPositiveButton("Aceptar") { di, _ ->
                val ordenes = parcelableDatosOrden?.productoOrdenes?.firstOrNull { it.idproducto ==idproducto && it.idvariacion == idvariacion}
                parcelableDatosOrden?.productoOrdenes?.remove(ordenes)
                Toast.makeText(context, "Se elimino el producto " + nombre + " de su orden", Toast.LENGTH_LONG).show()

                val listView = requireView().findViewById<GridView>(R.id.gridView)
                // The old adapter is detached so cargarLista can build a new one over the
                // shortened list.
                listView.adapter = null

                cargarLista()
                // The total, its IVA and delivery are rebuilt before the shortened order is saved.
                calcularTotal()
                guardarVariables(parcelableDatosOrden)
                di.cancel()
            }
            .setNegativeButton("Cancelar") { di, _ -> di.cancel() }
            .create()
            .show()
    }

    /**
     * Computes the order's total the same way on opening and after a deletion, and stores it with
     * its IVA and delivery in the order that is saved for the payment.
     */
    private fun calcularTotal() {
        total = 0.0
        // Sums line totals. A placeholder reward entry adds its 0.0 total.
        for (item in parcelableDatosOrden?.productoOrdenes!!) {
            total += item.total
        }
        // Worked example: items 100 and 50 with descuento 0.10 give 135, the fee makes 140,
        // delivery 30 makes 170, and ivaPorc 16 adds 27.2 for 197.2.
        total -= total * descuento
        total += costoApp
        // Delivery is charged only when the displayed type text is exactly "servicioadomicilio".
        if(mi_ordenView.findViewById<TextView>(R.id.txtTipoPedido).text=="servicioadomicilio"){
            total += envio
        }else{
            // Clearing envio stores 0 as the delivery paid, and later recalculations in this
            // fragment also see 0.
            envio=0.0
        }
        val iva = total*ivaPorc/100
        total+=iva
        parcelableDatosOrden?.ivapagado = iva
        parcelableDatosOrden?.servicioadomiciliopagado = envio
        parcelableDatosOrden?.totalpagado = total
        // Delivery and IVA are shown unformatted; only the total is rounded to two decimals.
        mi_ordenView.findViewById<TextView>(R.id.txtTotal2).text = ""+envio
        mi_ordenView.findViewById<TextView>(R.id.txtTotal3).text = ""+iva
        mi_ordenView.findViewById<TextView>(R.id.txtTotal).text = String.format("%.2f",total)
    }

    internal fun obtenerVariables() {
        val sharedPreferences = activity!!.getSharedPreferences("SessionInfo", Context.MODE_PRIVATE)
        // An empty string means no saved order, so the default empty DatosOrden stays.
        val varOrden = sharedPreferences.getString("MiOrden","")!!
        if (varOrden!="")
            parcelableDatosOrden = jacksonObjectMapper().readValue<DatosOrden>(varOrden)
        imagen = sharedPreferences.getString("imagenRecompensa","")
        descripcion = sharedPreferences.getString("descRecompensa","")
        tipo = sharedPreferences.getString("tipoRecompensa","")
        cantidad = sharedPreferences.getInt("cantidadRecompensa",0)
        // A "descuento" reward becomes a fraction (cantidad 15 gives 0.15). Any other reward adds
        // one ProductoOrdenes with idproducto 0 so its image shows in the grid; no reward adds
        // none. Code that counts, prices or fetches products skips or removes idproducto 0.
        if (tipo == "descuento"){
            // Dividing by 100.0 keeps the fraction; for example, cantidad 15 gives 0.15 rather
            // than integer 0.
            descuento = cantidad!!/100.0
        }else if (tipo != "" && parcelableDatosOrden?.productoOrdenes?.none { it.idproducto == 0 } == true){
            //para que se muestre la imagen
            parcelableDatosOrden?.productoOrdenes?.add(ProductoOrdenes(0,0,0,0.0,imagen,"",""))
        }
    }

    private fun guardarVariables(datosOrden: DatosOrden?) {
        val sharedPreferences = activity!!.getSharedPreferences("SessionInfo", Context.MODE_PRIVATE)
        // A null order clears the saved one. Otherwise the field parcelableDatosOrden is
        // serialized, and the branch address is saved again with it.
        if(datosOrden == null) { sharedPreferences.edit().putString("MiOrden","").apply()
        } else {
            sharedPreferences.edit().putString("MiOrden",jacksonObjectMapper().writeValueAsString(parcelableDatosOrden)).apply()
            sharedPreferences.edit().putString("direccionSuc",varDireccion).apply()
        }
    }

    internal fun cargarLista() {
        // The adapter reads the order list and listaDetalles together, so the details must already
        // be fetched for the real products.
        grid = ListaPedidosHandler(requireContext(), parcelableDatosOrden?.productoOrdenes!!, listaDetalles!!)
        grid.hasStableIds()
        // Here, unlike onCreateView, the placeholder counts as a product. Deleting the last real
        // item while a reward is held keeps the list view visible.
        if(parcelableDatosOrden?.productoOrdenes!!.size == 0) {
            mi_ordenView.findViewById<ImageView>(R.id.imgOrdenVacia).visibility = View.VISIBLE
            mi_ordenView.findViewById<ConstraintLayout>(R.id.LoggedInView).visibility = View.GONE
            mi_ordenView.findViewById<ConstraintLayout>(R.id.LoggedOffView).visibility = View.GONE
        } else {
            mi_ordenView.findViewById<ConstraintLayout>(R.id.LoggedInView).visibility = View.VISIBLE
            // The adapter is attached only when grid.extra is not empty; otherwise the grid keeps
            // whatever adapter it had.
            if(grid.extra.size != 0) {
                val listView = requireView().findViewById<GridView>(R.id.gridView)
                listView.adapter = grid
            }
            val listView = requireView().findViewById<GridView>(R.id.gridView)

            // Each row's txtNombre tag must hold the product id and its imgExtra tag the variation
            // id as Int; the casts throw for any other type.
            listView.setOnItemClickListener{parent : AdapterView<*>, view : View, position : Int, id : Long ->
                borrarProductoPopUp(
                    context,
                    view.findViewById<TextView>(R.id.txtNombre).tag as Int,
                    view.findViewById<ImageView>(R.id.imgExtra).tag as Int,
                    view.findViewById<TextView>(R.id.txtNombre).text.toString())
            }
        }
    }

    /**
     * Runs on the background thread and only appends, so onCreateView gives listaDetalles a new
     * empty list before calling it.
     */
    fun obtenerDetalles(extra:ArrayList<ProductoOrdenes>){
        for(producto in extra) {
            if(producto.idproducto !=0) {
                // A failed call or parse throws out of the loop, and the details fetched so far
                // stay in the list.
                val detallesProducto = CallHandler().DetallesProducto(producto.idproducto)
                val newProducto =
                    jacksonObjectMapper().readValue<DetallesProducto>(detallesProducto)
                listaDetalles!!.add(newProducto)
            }
        }
    }
}
