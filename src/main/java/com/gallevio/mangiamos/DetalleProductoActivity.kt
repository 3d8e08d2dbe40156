/*
 * Shows one product fetched by its id and lets the user pick a variation, a quantity, complements
 * and, for category 2, extra ingredients, then adds the result as a ProductoOrdenes entry to an
 * order kept as JSON in the "SessionInfo" preferences under "MiOrden". onCreate reads the intent
 * extras and the stored order first, then starts background loads of the product details and of
 * the category-2 product names, and binds the spinner and grids when they return. Checking items,
 * changing quantity or changing variation updates precioComplementos, precioInicial or the
 * quantity text, and cambiarTotalText then redraws the total. Adding an entry and going back both
 * save the order through guardarVariables before finishing and starting the next activity.
 */
package com.gallevio.mangiamos

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.squareup.picasso.Picasso

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import java.util.Locale

import unnamed.CallHandler
import unnamed.avisoDeFalla
import unnamed.DatosOrden
import unnamed.DetallesProducto
import unnamed.GridHandler
import unnamed.GridIngredientesHandler
import unnamed.Complementos
import unnamed.Ingrediente
import unnamed.Listaingredientes
import unnamed.ProductoOrdenes
import unnamed.ProductosCategoria

class DetalleProductoActivity : AppCompatActivity() {

    /**
     * Recomputed by cambiarTotalText as precioInicial times quantity plus precioComplementos times
     * quantity.
     */
    var total: Double = 0.0
    /**
     * Price of the variation chosen in the spinner, set by its selection listener.
     */
    var precioInicial: Double = 0.0
    /**
     * Running per-unit sum of checked complement and ingredient prices: checking items priced 15.0
     * and 10.0 gives 25.0, and unchecking the 10.0 item brings it back to 15.0.
     */
    var precioComplementos: Double = 0.0
    /**
     * Custom action bar layout, inflated in onCreate before it is passed to setCustomView.
     */
    lateinit var view: View

    private var varNombre: String? = ""
    private var idsucursal: String = ""
    private var varDireccion: String? = ""
    /**
     * Int.MIN_VALUE stays only when there are no extras; Bundle.getInt gives 0 for a missing key.
     */
    private var idcategoria: Int = Int.MIN_VALUE
    private var idproducto: Int = Int.MIN_VALUE
    /**
     * idvariacion of the spinner choice, stored in the entry and used to find a duplicate entry.
     */
    var variacionselected: Int = 0

    /**
     * Empty order with empty product lists, used until obtenerVariables loads a stored order from
     * preferences.
     */
    private var parcelableDatosOrden: DatosOrden? =
        DatosOrden(
            0, 0, "", "", "", "", "", "", 0.0, "", "", "", "",
            0.0, 0.0, ArrayList(), ArrayList(), 0.0, 0.0
        )
    var precio: String = ""
    var grid: GridHandler? = null
    var gridIng: GridIngredientesHandler? = null
    /**
     * Complement ids in the order they were checked, joined with commas when the entry is added.
     */
    var selectedComplementos: ArrayList<Int> = ArrayList<Int>()
    var selectedIngredientes: ArrayList<Int> = ArrayList<Int>()
    /**
     * Re-read from the quantity button's text on every plus or minus click.
     */
    private var cantidad: Int = Int.MIN_VALUE

    /**
     * Product names from obtenerProductos, offered in the dialog shown when the complement tagged
     * 12 is checked.
     */
    val arrayProductos: MutableList<String> = arrayListOf()

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detalle_producto)

        // Inflated without a parent; it is attached later through setCustomView.
        view = layoutInflater.inflate(R.layout.custom_action_bar, null)

        // Without extras, none of the loading runs and only the action bar and the listeners are
        // set up.
        if (intent.extras != null) {
            // obtenerVariables sets idsucursal and idproducto, which obtenerProductos and the
            // details request below read.
            obtenerVariables()
            obtenerProductos()

            val sharedPreferences = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE)
            // 0 is the default when no user id is stored, and the add button refuses to build an
            // entry in that case.
            val i = sharedPreferences.getInt("userid", 0)
            parcelableDatosOrden?.idusuario = i

            // avisoDeFalla() is passed as the handler for exceptions thrown in the background
            // block, such as network or parsing errors.
            doAsync(avisoDeFalla()) {
                val mapperAll = jacksonObjectMapper()
                val objResponse = CallHandler().DetallesProducto(idproducto)
                val producto: DetallesProducto =
                    mapperAll.readValue<DetallesProducto>(objResponse)

                uiThread {
                    try{
                        // Any status other than 200 leaves the screen unfilled with no message.
                        if (producto.status == 200) {
                            if(producto.imagen != "")
                                Picasso.get().load(producto.imagen)
                                    .into(findViewById<ImageView>(R.id.imgProducto))
                            findViewById<TextView>(R.id.nombre).text = producto.nombre
                            findViewById<TextView>(R.id.descripcion).text = producto.ingredientes

                            // Three arrays kept parallel by spinner position: if variation 0 has
                            // id 5 and price 100, position 0 maps to id 5 and price 100.0.
                            val spinnerArray = arrayOfNulls<String>(producto.variaciones.size)
                            val spinnerMap = arrayOfNulls<Int?>(producto.variaciones.size)
                            val precios = arrayOfNulls<Float>(producto.variaciones.size)

                            for (i: Int in 0 until producto.variaciones.size) {
                                spinnerMap[i] = producto.variaciones[i].idvariacion
                                spinnerArray[i] = producto.variaciones[i].nombre
                                // The price is stored as a Float, so precioInicial later carries
                                // Float precision after the String round trip.
                                precios[i] = producto.variaciones[i].precio.toFloat()
                            }

                            val spinnerArrayAdapter = ArrayAdapter(
                                this@DetalleProductoActivity,
                                android.R.layout.simple_spinner_item, spinnerArray
                            )

                            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                            val sItems = findViewById<Spinner>(R.id.variacion)
                            sItems.adapter = spinnerArrayAdapter

                            // Spinner reports its first selection after the adapter is set, so the
                            // first variation's price and id are applied without a tap.
                            sItems.onItemSelectedListener =
                                object : AdapterView.OnItemSelectedListener {
                                    override fun onItemSelected(
                                        parentView: AdapterView<*>,
                                        selectedItemView: View?,
                                        position: Int,
                                        id: Long
                                    ) {
                                        // This unit price is overwritten right away by
                                        // cambiarTotalText, which writes the total into the same
                                        // view.
                                        findViewById<TextView>(R.id.precio_complementos).text =
                                            precios[position].toString()
                                        precioInicial = precios[position].toString().toDouble()
                                        cambiarTotalText()
                                        // Every index was filled in the loop above, so the !! does
                                        // not meet a null here.
                                        variacionselected = spinnerMap[position]!!

                                    }

                                    override fun onNothingSelected(parentView: AdapterView<*>) {
                                        variacionselected = spinnerMap[0]!!
                                    }
                                }

                            // GridHandler supplies the complement rows, whose tags the gridExtras
                            // click listener reads for id and price.
                            grid =
                                GridHandler(
                                    this@DetalleProductoActivity,
                                    producto.complementos as ArrayList<Complementos>
                                )
                            val gridView = findViewById<GridView>(R.id.gridExtras)
                            gridView.adapter = grid

                            // Only category 2 loads the ingredient grid; other categories hide the
                            // grid and its two labels.
                            if (idcategoria == 2) {
                                ObtenerIngredientes()
                            } else {
                                findViewById<GridView>(R.id.gridIngExtras).visibility = View.GONE
                                findViewById<TextView>(R.id.txtIng).visibility = View.GONE
                                findViewById<TextView>(R.id.txtIngTitle).visibility = View.GONE
                            }

                        }
                    }catch (e:Exception) {
                        // Any exception while binding the views is shown to the user as a long
                        // Toast with its message.
                        Toast.makeText(
                            this@DetalleProductoActivity.applicationContext,
                            e.message, Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }

        }

        // Centers the custom title view and lets it fill the action bar's height.
        val lp = ActionBar.LayoutParams(
            ActionBar.LayoutParams.WRAP_CONTENT,
            ActionBar.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        )

        val tv = view.findViewById<TextView>(R.id.actionbar_title)
        val tvs = view.findViewById<TextView>(R.id.actionbar_subtitle)
        // Name and address come from the extras and stay as they were when extras are absent.
        tv.text = varNombre
        tvs.text = varDireccion

        // The !! throws if the theme provides no action bar.
        supportActionBar!!.setCustomView(view, lp)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        findViewById<Button>(R.id.btnAgregar).setOnClickListener {
            if (parcelableDatosOrden?.idusuario == 0) {
                Toast.makeText(
                    this@DetalleProductoActivity.applicationContext,
                    "Necesitas iniciar sesión para poder crear una orden.",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // The quantity must be at least 1; the text is parsed as a Double here and as an
                // Int below.
                if (findViewById<Button>(R.id.cantidad).text.toString().toDouble() >= 1 ) {
                    var elementlist = ""
                    // Joins ids with commas: [3, 7] becomes "3,7" and an empty list becomes "".
                    for ((index, number) in selectedComplementos.withIndex()) {
                        elementlist += if (index == 0) "$number" else ",$number"
                    }

                    val cant = findViewById<Button>(R.id.cantidad).text.toString().toInt()
                    // The value read here is whatever cambiarTotalText last wrote, rounded to two
                    // decimals through String.format (with a decimal point in any locale) and parsed
                    // back to a Double.
                    val preciounitario = String.format(Locale.ROOT, "%.2f", findViewById<TextView>(R.id.precio_complementos).text.toString().toDouble()).toDouble()
                    // List toString gives "[4, 9]", and the brackets become spaces, leaving " 4, 9
                    // "; an empty list leaves two spaces.
                    var ingredientes = selectedIngredientes.toString()
                    ingredientes = ingredientes.replace('[', ' ')
                    ingredientes = ingredientes.replace(']', ' ')
                    // Free-text comment plus the half-pizza text from txtMixta, joined by one
                    // space.
                    val instrucciones = findViewById<EditText>(R.id.txtProductoComentario).text.toString() + " " + findViewById<TextView>(
                        R.id.txtMixta
                    ).text

                    val orden = ProductoOrdenes(
                        idproducto,
                        cant,
                        variacionselected,
                        preciounitario,
                        elementlist,
                        ingredientes,
                        instrucciones
                    )
                    // miorden and the filter read the same list; a duplicate is matched only by
                    // product id and variation, not by complements or quantity.
                    val miorden = parcelableDatosOrden?.productoOrdenes
                    val duplicado = parcelableDatosOrden?.productoOrdenes?.filter {
                        it.idproducto == idproducto &&
                                it.idvariacion == variacionselected
                    }

                    // Replace an existing entry for the same product and variation instead of adding a new one
                    if (miorden != null && duplicado != null && duplicado.isNotEmpty()) {
                        // Found again with the same predicate, so the index is valid because
                        // duplicado is not empty.
                        val position =miorden.indexOfFirst {
                            it.idproducto == idproducto &&
                                    it.idvariacion == variacionselected
                        }
                        miorden[position] = orden
                    } else {
                        parcelableDatosOrden?.productoOrdenes?.add(orden)
                    }

                    Toast.makeText(
                        this@DetalleProductoActivity.applicationContext,
                        "Producto agregado a tu orden",
                        Toast.LENGTH_LONG
                    ).show()

                    val intent = Intent(this@DetalleProductoActivity.applicationContext, MenuCategoriaProductosActivity::class.java)

                    // guardarVariables also writes the order JSON to preferences, which is how the
                    // updated order reaches the next activity.
                    val bundle: Bundle = guardarVariables()
                    // finish removes this screen, so back from the next activity does not return
                    // here.
                    finish()
                    intent.putExtras(bundle)
                    guardarVariables()
                    startActivity(intent)

                } else {
                    Toast.makeText(
                        this@DetalleProductoActivity.applicationContext,
                        "Selecciona una cantidad para agregar a tu orden.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        findViewById<Button>(R.id.btnMas).setOnClickListener(View.OnClickListener {
            // The quantity button's text is the source of truth, and the tag mirrors it.
            cantidad = findViewById<Button>(R.id.cantidad).text.toString().toInt()
            cantidad++
            findViewById<Button>(R.id.cantidad).tag = cantidad
            findViewById<Button>(R.id.cantidad).text = cantidad.toString()

            // The displayed total is set by cambiarTotalText below, which recomputes total from
            // precioInicial and precioComplementos.
            if (grid?.selectedComplementosPrecio?.value != null) {
                total = precioInicial * findViewById<Button>(R.id.cantidad).text.toString()
                    .toDouble() + (grid?.selectedComplementosPrecio!!.value!! * findViewById<Button>(R.id.cantidad).text.toString().toDouble())

            } else {
                total =
                    precioInicial * findViewById<Button>(R.id.cantidad).text.toString().toDouble()
            }
            cambiarTotalText()
        })

        findViewById<Button>(R.id.btnMenos).setOnClickListener(View.OnClickListener {
            cantidad = findViewById<Button>(R.id.cantidad).text.toString().toInt()
            // Quantity never drops below 1; at 1 the click does nothing.
            if (cantidad > 1) {
                cantidad--
                findViewById<Button>(R.id.cantidad).tag = cantidad
                findViewById<Button>(R.id.cantidad).text = cantidad.toString()

                if (grid?.selectedComplementosPrecio?.value != null) {
                    total = precioInicial * findViewById<Button>(R.id.cantidad).text.toString()
                        .toDouble() + (grid?.selectedComplementosPrecio!!.value!! * findViewById<Button>(R.id.cantidad).text.toString().toDouble())

                } else {
                    total =
                        precioInicial * findViewById<Button>(R.id.cantidad).text.toString().toDouble()
                }
                cambiarTotalText()
            }
        })

        val gridView = findViewById<GridView>(R.id.gridExtras)
        // A row's checked state lives in the check image's tag string; the id comes from
        // imgExtra's tag and the price from txtIngredientes' tag.
        gridView.setOnItemClickListener { parent, view, position, id ->
            val imgCheck = view.findViewById<ImageView>(R.id.check)
            val imgExtra = view.findViewById<ImageView>(R.id.imgExtra)
            if (imgCheck.tag.toString() == "icon_check_off") {
                selectedComplementos.add(imgExtra.tag.toString().toInt())

                // Complement 12 opens a dialog of arrayProductos names, which is empty if
                // obtenerProductos has not returned yet.
                if (imgExtra.tag.toString()
                        .toInt() == 12
                ) {//Seleccionar otra mitad producto
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Escoge de que quieres tu otra mitad de la pizza")
                    val mitades = arrayProductos.toTypedArray()
                    builder.setItems(mitades
                    ) { dialog, which ->
                        dialog.dismiss()

                        // The chosen half is kept in txtMixta and later appended to the entry's
                        // instructions.
                        findViewById<TextView>(R.id.txtMixta).text =
                            "Pizza con mitad de " + arrayProductos[which]

                        Toast.makeText(
                            baseContext,
                            "Pizza con mitad " + arrayProductos[which] + " agregada a tu orden",
                            Toast.LENGTH_LONG
                        ).show()

                    }
                    builder.show()
                }

                // With precioInicial 100.0, quantity 2 and a tag price of 15.5, the total becomes
                // 100.0*2 + 15.5*2 = 231.0.
                precio = view.findViewById<TextView>(R.id.txtIngredientes).tag.toString()

                precioComplementos += precio.toDouble()
                cambiarTotalText()

                imgCheck.setImageResource(R.drawable.icon_check_on)
                imgCheck.tag = "icon_check_on"
            } else {
                // Unchecking complement 12 clears the chosen half.
                if (imgExtra.tag.toString().toInt() == 12) {
                    findViewById<TextView>(R.id.txtMixta).text = ""
                }//Seleccionar otra mitad producto

                // remove on an ArrayList<Int> takes the element, so the complement's id is removed,
                // not the entry at that index (that would be removeAt).
                selectedComplementos.remove(imgExtra.tag.toString().toInt())
                precio = view.findViewById<TextView>(R.id.txtIngredientes).tag.toString()
                precioComplementos -= precio.toDouble()
                cambiarTotalText()
                imgCheck.setImageResource(R.drawable.icon_check_off)
                imgCheck.tag = "icon_check_off"
            }
        }

        val gridIngExtras = findViewById<GridView>(R.id.gridIngExtras)
        // Same toggle for ingredients, kept in their own id list but added to the same
        // precioComplementos.
        gridIngExtras.setOnItemClickListener { parent, view, position, id ->
            val imgCheck = view.findViewById<ImageView>(R.id.check)
            val imgExtra = view.findViewById<ImageView>(R.id.imgExtra)
            if (imgCheck.tag.toString() == "icon_check_off") {
                selectedIngredientes.add(imgExtra.tag.toString().toInt())
                precio = view.findViewById<TextView>(R.id.txtIngredientes).tag.toString()
                precioComplementos += precio.toDouble()
                cambiarTotalText()

                imgCheck.setImageResource(R.drawable.icon_check_on)
                imgCheck.tag = "icon_check_on"
            } else {
                selectedIngredientes.remove(imgExtra.tag.toString().toInt())
                precio = view.findViewById<TextView>(R.id.txtIngredientes).tag.toString()
                precioComplementos -= precio.toDouble()
                cambiarTotalText()
                imgCheck.setImageResource(R.drawable.icon_check_off)
                imgCheck.tag = "icon_check_off"
            }
        }
    }

    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent
    ): Boolean {
        // The back key is routed to onBackPressed so the order is saved and the custom navigation
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(
        item: MenuItem
    ): Boolean {
        when (item.itemId) {

            // The action bar's up button takes the same path as back.
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Instead of the default back behavior, saves the order, finishes this screen and opens
     * ElegirProductoActivity with branch, name, address and category.
     */
    override fun onBackPressed() {
        val intent = Intent(this@DetalleProductoActivity, ElegirProductoActivity::class.java)

        val bundle: Bundle = guardarVariables()
        finish()
        intent.putExtras(bundle)
        guardarVariables()
        startActivity(intent)
    }


    /**
     * The bundle carries branch id, name, address and category; the order itself goes to
     * preferences through setExtraParcelable.
     */
    private fun guardarVariables(): Bundle {
        val bundle = Bundle()
        bundle.putString("id", idsucursal)
        bundle.putString("nombre", varNombre)
        bundle.putString("direccion", varDireccion)
        bundle.putInt("idCategoria", idcategoria)
        setExtraParcelable(parcelableDatosOrden)

        return bundle
    }

    /**
     * Loads the stored order if preferences have one, otherwise keeps the empty default;
     * idsucursal becomes "null" if the order's idsucursal is null.
     */
    private fun obtenerVariables() {
        val bundle = intent.extras
        if (bundle != null) {
            varNombre = bundle.getString("nombre")
            varDireccion = bundle.getString("direccion")
            idcategoria = bundle.getInt("idCategoria")
            idproducto = bundle.getInt("idproducto")
            // getExtraParcelable also assigns parcelableDatosOrden itself when a stored order
            // exists.
            parcelableDatosOrden =
                if (getExtraParcelable() == null) parcelableDatosOrden else getExtraParcelable()!!
            idsucursal = parcelableDatosOrden?.idsucursal.toString()
        }
    }

    /**
     * A null order writes an empty string, which getExtraParcelable treats as no stored order.
     */
    private fun setExtraParcelable(miorden: DatosOrden?) {
        val settings = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE)
        if (miorden == null) {
            settings.edit()
                .putString("MiOrden", "")
                .apply()
        } else {
            // Serializes the parcelableDatosOrden field; the only caller passes that same field,
            // and the branch address is saved alongside it.
            settings.edit()
                .putString("MiOrden", jacksonObjectMapper().writeValueAsString(parcelableDatosOrden))
                .apply()
            settings.edit()
                .putString("direccionSuc", varDireccion)
                .apply()
        }
    }

    /**
     * An empty or missing "MiOrden" leaves the field unchanged; otherwise the field is replaced by
     * the parsed order, then returned.
     */
    private fun getExtraParcelable(): DatosOrden? {
        val settings = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE)
        val resultorden = settings.getString("MiOrden", "")!!
        if (resultorden != "") {
            parcelableDatosOrden =
                jacksonObjectMapper().readValue<DatosOrden>(resultorden)
        }
        return parcelableDatosOrden
    }

    /**
     * With precioInicial 100.0, precioComplementos 25.0 and quantity 2, this shows "250.0" through
     * Double.toString, with no rounding.
     */
    internal fun cambiarTotalText() {
        val cant = findViewById<Button>(R.id.cantidad).text.toString().toDouble()
        total = precioInicial * cant + (precioComplementos * cant)
        findViewById<TextView>(R.id.precio_complementos).text = total.toString()
    }

    /**
     * Returns the placeholder built here at once, because the request finishes later; the loaded
     * list only reaches the grid adapter.
     */
    internal fun ObtenerIngredientes(): Listaingredientes {
        var listaIngredientes: Listaingredientes = Listaingredientes(null, "", 404)
        doAsync {
            val mapperAll = jacksonObjectMapper()
            val objResponse = CallHandler().ObtenerIngredientes()
            val ingredientes: Listaingredientes =
                mapperAll.readValue<Listaingredientes>(objResponse)

            uiThread {
                // This runs after the function has already returned, so callers never see this
                // value.
                listaIngredientes = ingredientes
                gridIng =
                    GridIngredientesHandler(
                        this@DetalleProductoActivity,
                        ingredientes.listaingredientes as ArrayList<Ingrediente>
                    )
                val gridView = findViewById<GridView>(R.id.gridIngExtras)
                gridView.adapter = gridIng
            }
        }

        return listaIngredientes
    }

    /**
     * Requests the category-2 products of the current branch; idsucursal must parse as an Int.
     */
    private fun obtenerProductos(
    ) {
        doAsync {
            val mapperAll = jacksonObjectMapper()
            val objResponse =
                CallHandler().ListaProductos(2, idsucursal.toInt())
            val listaproductos: ProductosCategoria =
                mapperAll.readValue<ProductosCategoria>(objResponse)

            uiThread {
                // A status other than 200 shows the server's mensaje.
                if (listaproductos.status != 200) {
                    Toast.makeText(
                        this@DetalleProductoActivity.applicationContext,
                        "Ocurrio un error, " + listaproductos.mensaje,
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    try {
                        // A null list or name throws inside the try and is shown as a Toast,
                        // keeping the names added before the failure.
                        for (i in listaproductos.listaproductos!!) {
                            arrayProductos.add(i.nombre!!)
                        }

                    } catch (e: Exception) {
                        Toast.makeText(
                            this@DetalleProductoActivity.applicationContext,
                            e.message, Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }
}
