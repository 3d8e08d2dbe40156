/*
 * Shows the products of one category at one branch and opens the detail screen for the product the
 * user taps. onCreate reads branch name, address, branch id and category id from the launching
 * intent, fetches the product list on a background thread, parses the JSON into
 * ProductosCategoria, and back on the UI thread calls AddRows once per product. guardarVariables
 * and obtenerVariables use the same bundle keys, so this state passes unchanged to
 * DetalleProductoActivity and back to MenuCategoriaProductosActivity. The keys must match on every
 * screen that reads them.
 */
package com.gallevio.mangiamos

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.squareup.picasso.Picasso

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import unnamed.CallHandler
import unnamed.avisoDeFalla
import unnamed.ProductosCategoria

class ElegirProductoActivity : AppCompatActivity() {

    private var varNombre: String? = ""
    internal var idsucursal: String? = ""
    private var varDireccion: String? = ""
    /**
     * Int.MIN_VALUE is only the default before obtenerVariables runs. Bundle.getInt gives 0 when
     * the "idCategoria" key is missing.
     */
    internal var idcategoria: Int = Integer.MIN_VALUE
    /**
     * Stays Int.MIN_VALUE until a row is tapped, so pressing back before any tap passes
     * Int.MIN_VALUE as "idproducto".
     */
    private var idproducto: Int = Integer.MIN_VALUE


    /**
     * One listener is shared by every row, and the row tag tells them apart. A view whose tag is
     * not an Int makes the cast throw ClassCastException.
     */
    var onClickListener: View.OnClickListener =  object: View.OnClickListener {
        override fun onClick(v: View) {
            idproducto = v.tag as Int

            var intent = Intent(this@ElegirProductoActivity, DetalleProductoActivity::class.java)
            // The bundle is built after idproducto is set, so it carries the tapped product's id
            // together with branch and category.
            intent.putExtras(guardarVariables())
            startActivity(intent)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_elegir_producto)
        val mCustomView = layoutInflater.inflate(R.layout.custom_action_bar, null)

        // With no extras nothing is fetched, and the action bar shows the empty-string defaults of
        // the name and address fields.
        if(intent.extras != null){
            obtenerVariables()
            // The network call and the parsing run off the main thread. Views are touched only
            // inside uiThread.
            doAsync(avisoDeFalla()){
                // idsucursal arrives as a String in the extras; a null or non-numeric value throws
                // here, on the background thread, and the error is shown.
                val listaproductos: String = CallHandler().ListaProductos(idcategoria, idsucursal!!.toInt())

                //Convert string into object
                val mapper = jacksonObjectMapper()
                // The TypeReference tells Jackson which class to build from the response text.
                val typeRef = object : TypeReference<ProductosCategoria>() {}
                val productoscategoria: ProductosCategoria = mapper.readValue(listaproductos, typeRef)

                uiThread {

                    if (productoscategoria.status != 200)
                    {
                        Toast.makeText(
                            this@ElegirProductoActivity.applicationContext,
                            "Ocurrio un error, " + productoscategoria.mensaje.toString(),
                            Toast.LENGTH_LONG
                        ).show()
                    }else{
                        // A null listaproductos or a null nombre or imagen makes the !! throw.
                        // Rows added before the failing product stay on screen, the rest are
                        // skipped, and the exception message is shown instead.
                        try {
                            productoscategoria.listaproductos!!.forEach {
                                AddRows(it.nombre!!, it.imagen!!, it.id)
                            }
                        }catch (ex: Exception){
                            Toast.makeText(
                                this@ElegirProductoActivity.applicationContext,
                                ex.message,
                                Toast.LENGTH_LONG
                            ).show()
                        }

                    }

                }
            }



        }

        // The custom title view is as wide as its content, fills the bar's height and is centred.
        var params: ActionBar.LayoutParams = ActionBar.LayoutParams(
            ActionBar.LayoutParams.WRAP_CONTENT,
            ActionBar.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        )

        val mTitleTextView: TextView = mCustomView.findViewById(R.id.actionbar_title)
        val mSubTitleTextView: TextView = mCustomView.findViewById(R.id.actionbar_subtitle)


        // These fields were already filled by obtenerVariables, so the titles do not wait for the
        // product list to load.
        mTitleTextView.text = varNombre
        mSubTitleTextView.text = varDireccion

        // Throws if the activity's theme provides no support action bar.
        supportActionBar!!.setCustomView(mCustomView, params)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
    }



    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is consumed here so the key-up does not go back again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId){
            // The up arrow in the action bar goes the same way as the hardware back key.
            android.R.id.home -> run {
                onBackPressed()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Back opens a new category menu with the current bundle, so that screen gets the branch and
     * category again. finish() then takes this screen off the stack.
     */
    override fun onBackPressed() {
        val intent = Intent(this, MenuCategoriaProductosActivity::class.java)
        intent.putExtras(guardarVariables())
        startActivity(intent)
        finish()
    }

    /**
     * "idproducto" is only written, never read here, and "idCategoria" is camel-case while the
     * other keys are lower-case.
     */
    private fun guardarVariables(): Bundle {
        val args = Bundle()
        args.putString("id", idsucursal)
        args.putString("nombre", varNombre)
        args.putString("direccion", varDireccion )
        args.putInt("idproducto", idproducto)
        args.putInt("idCategoria", idcategoria)
        return args
    }

    private fun obtenerVariables() {
        // Recibimos las variables del intent
        val args = intent.extras
        if (args != null) {
            // getString returns null for a missing key, which is why these fields are nullable.
            varNombre = args.getString("nombre")
            varDireccion = args.getString("direccion")
            idsucursal = args.getString("id")
            idcategoria = args.getInt("idCategoria")
        }
    }


    /**
     * Builds one three-column row: product image, bold blue name and an arrow. A one-pixel black
     * line is added below it. Widths 180, 570 and 155 and height 215 are pixel values handed
     * straight to LayoutParams.
     */
    fun AddRows(rowText: String, imagenUrl: String, i: Int) {
        //importamos el linear layout
        val ll = findViewById<LinearLayout>(R.id.linearLayout)

        val tr = TableRow(this)     //Creamos el table row
        val RowCol1Image = ImageView(this)      //Distribuye la columna 1
        val forwardImage: ImageView = ImageView(this)      //Distribuye la columna 3
        val RowCol2Text = TextView(this)        //Distribuye la columna 2
        val tableCol0 = LinearLayout(this)      //linear layout cada lado
        val tableCol1 = LinearLayout(this)      //linear layout principal
        val tableCol2 = LinearLayout(this)      //linear layout cada lado

        // ajustamos la linea
        val lineaSeparadora = LinearLayout(this)

        lineaSeparadora.setBackgroundColor(resources.getColor(R.color.colorBlack))
        lineaSeparadora.layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1)



        //ajustamos el linear layout
        tableCol0.orientation = LinearLayout.VERTICAL   // establecemos la orientacion del layout
        // The three column widths add up to 905 px, on top of the row's 70 px left padding.
        tableCol0.layoutParams = TableRow.LayoutParams(180, 215)    //ancho - alto
        tableCol0.gravity = Gravity.CENTER_VERTICAL

        //ajustamos el linear layout
        tableCol1.orientation = LinearLayout.VERTICAL   // establecemos la orientacion del layout
        tableCol1.layoutParams = TableRow.LayoutParams(570, 215)    //ancho - alto
        tableCol1.gravity = Gravity.CENTER_VERTICAL

        //ajustamos el linear layout
        tableCol2.orientation = LinearLayout.VERTICAL   // establecemos la orientacion del layout
        tableCol2.layoutParams = TableRow.LayoutParams(155, 215)    //ancho - alto
        tableCol2.gravity = Gravity.CENTER_VERTICAL




        tr.layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 215)
        tr.gravity = Gravity.CENTER_VERTICAL
        tr.setBackgroundColor(resources.getColor(R.color.colorWhite))
        tr.setPadding(70, 0, 0, 0)
        tr.isClickable = true
        // el tag guarda el id del producto para el click
        tr.tag = i



        //columna de imagen1
        RowCol1Image.layoutParams = TableRow.LayoutParams(200, 200)
        RowCol1Image.setPaddingRelative(5, 0, 0, 0)
        // An empty URL skips Picasso and leaves the image blank. Otherwise Picasso loads the image
        // into the view asynchronously.
        if(imagenUrl != ""){ Picasso.get().load(imagenUrl).into(RowCol1Image)}


        //columna de texto2
        RowCol2Text.text = rowText
        RowCol2Text.setPadding(80, 0, 0, 0)
        RowCol2Text.textSize = 15f
        RowCol2Text.setTypeface(null, Typeface.BOLD)
        RowCol2Text.setTextColor(resources.getColor(R.color.colorBlue))

        //columna de imagen3
        forwardImage.layoutParams = TableRow.LayoutParams(50, 50)
        forwardImage.setPaddingRelative(20, 0, 0, 0)
        forwardImage.setImageResource(R.drawable.btn_backgrey)
        // The back-arrow drawable is rotated 180 degrees so that it points forward.
        forwardImage.rotation = 180f




        //linear layout columna2
        tableCol1.addView(RowCol2Text)
        //linear layout columna1
        tableCol0.addView(RowCol1Image)
        //linear layout columna3
        tableCol2.addView(forwardImage)


        tr.addView(tableCol0)    //adjuntamos el primer linear layout
        tr.addView(tableCol1)   //adjuntamos el segundo linear layout
        tr.addView(tableCol2)   //adjuntamos el tercer linear layout


        // agregamos la fila y la linea separadora
        ll.addView(tr)
        // The separator follows each row, so the last product also has a line under it.
        ll.addView(lineaSeparadora)


        tr.setOnClickListener(onClickListener)
    }


}
