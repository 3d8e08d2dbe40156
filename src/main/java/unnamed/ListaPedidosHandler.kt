package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.gallevio.mangiamos.R
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.squareup.picasso.Picasso
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ListaPedidosHandler(context: Context, extra:ArrayList<ProductoOrdenes>, listaDetalles:ArrayList<DetallesProducto>):BaseAdapter(){
    var extra:ArrayList<ProductoOrdenes> = extra
    var listaDetalles:ArrayList<DetallesProducto> = listaDetalles
    var context: Context? = context
    /** The ingredient load started by obtenerIngredientes; each row waits for it. */
    private var cargaIngredientes: java.util.concurrent.Future<Unit>? = null
    /**
     * Starts as an empty 404 placeholder; the load that init starts in obtenerIngredientes later
     * assigns the parsed list here.
     */
    var lista = Listaingredientes(null, "", 404)
    init { this.obtenerIngredientes() }
    /**
     * One view type per row, so ListView never hands back a recycled view of another row; getView
     * ignores convertView and inflates every time anyway. An empty order still has one type, the
     * least a list view accepts.
     */
    override fun getViewTypeCount(): Int {
        return Math.max(1, getCount())
    }

    override fun getCount(): Int {
        return extra.size
    }

    override fun getItemId(position: Int): Long {
       return position.toLong()
    }

    override fun getItem(position: Int): Any {
            return extra[position]
        }

    override fun getItemViewType(position: Int): Int {
        // Each position is its own type, matching getViewTypeCount; the value must stay below
        // getCount().
        return position
    }

    override fun hasStableIds(): Boolean {
        return true
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var ordenes = this.extra[position]
        var inflater= context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var vista = inflater.inflate(R.layout.miorden_gridview,null)
        var detallesp: DetallesProducto? = null
        // An idproducto of 0 marks the reward row, which is built from the "SessionInfo"
        // preferences instead of product details.
        if (ordenes.idproducto==0){
            val sharedPreference =  context!!.getSharedPreferences("SessionInfo",Context.MODE_PRIVATE)
            val imagenRec: String? = sharedPreference.getString("imagenRecompensa", "")
            val descRec: String? = sharedPreference.getString("descRecompensa", "")
            // An empty preference value means no reward image, so Picasso is not called.
            if (imagenRec != "") {
                // download and display image from url
                Picasso.get().load(imagenRec).into(vista.findViewById<ImageView>(R.id.imgExtra))
            }
            vista.findViewById<TextView>(R.id.txtNombre).tag=0
            vista.findViewById<ImageView>(R.id.imgExtra).tag=0
            vista.findViewById<TextView>(R.id.txtPrecio).tag=""
            vista.findViewById<TextView>(R.id.txtNombre).text=descRec
            vista.findViewById<TextView>(R.id.txtSign).text=""

        }else {
            try {
                doAsync {
                    var banderaListaDetalles = false
                    // Rows run at once on several threads; one at a time reads and fills the cache.
                    synchronized(this@ListaPedidosHandler.listaDetalles) {
                    // Looks for cached details of this product; if several entries share the id,
                    // the last one wins.
                    if (this@ListaPedidosHandler.listaDetalles.isNotEmpty()) {
                        for (i in listaDetalles) {
                            if (i.idproducto == ordenes.idproducto) {
                                detallesp = i
                                banderaListaDetalles = true
                            }
                        }
                    }
                    // On a cache miss the details are fetched on the background thread and added
                    // to listaDetalles, so later rows for the same product skip the call.
                    if (this@ListaPedidosHandler.listaDetalles.isEmpty() || banderaListaDetalles == false) {

                        val datos = CallHandler().DetallesProducto(ordenes.idproducto)
                        detallesp = jacksonObjectMapper().readValue<DetallesProducto>(datos)
                        this@ListaPedidosHandler.listaDetalles.add(detallesp!!)
                    }
                    }

                    cargaIngredientes?.get()
                    // The view is returned before this block runs, so the row shows its labels
                    // only once the details and the ingredients arrive.
                    uiThread {
                        if (detallesp!!.imagen != "") {
                            // download and display image from url
                            Picasso.get().load(detallesp!!.imagen).into(vista.findViewById<ImageView>(R.id.imgExtra))
                        }
                        vista.findViewById<TextView>(R.id.txtNombre).tag=detallesp?.idproducto
                        vista.findViewById<ImageView>(R.id.imgExtra).tag=ordenes.idvariacion
                        vista.findViewById<TextView>(R.id.txtPrecio).tag=vista.id
                        vista.findViewById<TextView>(R.id.txtNombre).text=detallesp?.nombre
                        vista.findViewById<TextView>(R.id.txtCantidad).text="(x"+ordenes.cantidad+")"
                        vista.findViewById<TextView>(R.id.txtPrecio).text=ordenes.total.toString()
                        // p counts the items already appended, to choose between " " and ", "
                        var p=0
                        var variacion =""
                        for (v in detallesp?.variaciones!!) {
                            if (v.idvariacion == ordenes.idvariacion) {
                                // Only the matching variation is kept; if none matches, the text
                                // starts with the complements.
                                variacion = v.nombre + " /"
                            }
                        }
                        if (!detallesp?.complementos.isNullOrEmpty()) {
                            for (l in detallesp?.complementos!!) {
                                // Matching compares whole ids of the comma-separated list, so id 1
                                // does not match "12".
                                if (ordenes.complementos!!.split(",").map { it.trim() }.contains(l.idcomplemento.toString())) {
                                    variacion += if (p == 0) {
                                        " " + l.nombre
                                    } else {
                                        ", " + l.nombre
                                    }
                                    p++
                                }
                            }
                        }

                        if (!ordenes.ingredientesextras.isNullOrEmpty()) {
                            // lista.listaingredientes is unset if the ingredient load failed;
                            // any failure here leaves out the extras and keeps the text built so
                            // far.
                            try {
                                for (ex in lista.listaingredientes!!) {
                                    if (ordenes.ingredientesextras!!.split(",").map { it.trim() }.contains(ex.id.toString())) {
                                        if (p == 0) {
                                            variacion += " " + ex.nombre
                                            p++
                                        } else {
                                            variacion += ", " + ex.nombre
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                            }
                        }
                        // A comment is placed on its own line after the variation and extras.
                        if (ordenes.comentario?.length!! > 0) {
                            variacion += "\n" + ordenes.comentario
                        }
                        vista.findViewById<TextView>(R.id.txtIngredientes).text=variacion

                    }
                }
            } catch (e: Exception) {

            }
        }
        return  vista
    }
    fun obtenerIngredientes():Listaingredientes{
        cargaIngredientes = doAsync {
            val datos = CallHandler().ObtenerIngredientes()
            lista = jacksonObjectMapper().readValue<Listaingredientes>(datos)
        }
        // Returns immediately with the current value of lista; the parsed result shows up only
        // later through the assignment inside doAsync.
        return lista
    }
    fun procesarLista(x:ProductoOrdenes){
        doAsync {
            val datos = CallHandler().DetallesProducto(x.idproducto)
            uiThread {
                // Parsing and adding run on the UI thread, so listaDetalles changes there rather
                // than on the background thread, while no row is reading it.
                synchronized(listaDetalles) { listaDetalles.add(jacksonObjectMapper().readValue<DetallesProducto>(datos)) }
            }
        }
    }
}
