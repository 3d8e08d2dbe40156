/*
 * Shows one branch's menu categories as a list of tappable rows. onCreate reads the branch id,
 * name and address from the intent extras. It fetches the category list in the background with
 * CallHandler and parses the JSON into CategoriasSucursal with Jackson. Back on the UI thread it
 * fills the banner and calls AddRows for each category. Tapping a row opens
 * ElegirProductoActivity, while Back or Home opens MainActivity; both pass on the bundle built by
 * guardarVariables.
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
import android.widget.ScrollView
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import com.gallevio.mangiamos.R
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.squareup.picasso.Picasso

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.uiThread

import unnamed.CallHandler
import unnamed.avisoDeFalla
import unnamed.CategoriasSucursal

class MenuCategoriaProductosActivity : AppCompatActivity() {

    /**
     * Nullable because Bundle.getString can return null; it is passed on unchanged under the key
     * "id".
     */
    var idsucursal: String?=""
    private var varNombre: String = ""
    private var varDireccion: String = ""
    /**
     * Stays Int.MIN_VALUE until a row is tapped, so going back to MainActivity passes that value
     * as "idCategoria".
     */
    private var idcategoria: Int=Int.MIN_VALUE
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu_categoria_productos)

        val customActionBar = layoutInflater.inflate(R.layout.custom_action_bar, null)
        val params = ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER)

        // Without extras there is no fetch and no rows, and the title and subtitle stay empty
        // strings.
        if(intent.extras!=null){
            obtenerVariables()

            doAsync(avisoDeFalla()) {

                // idsucursal must hold a numeric string; a null or non-numeric value throws inside
                // the background block, so no rows or banner appear and the error is shown.
                val miLista = CallHandler().ListaCategorias(idsucursal!!.toInt())

                // Malformed JSON throws here, inside the background block, so the UI-thread part
                // never runs.
                val todosLosDatos = jacksonObjectMapper().readValue<CategoriasSucursal>(miLista)

                uiThread {

                    val codigo = todosLosDatos.status

                    // On any other status no rows are added, and the server's mensaje is shown in
                    // a toast.
                    if (codigo == 200) {

                        // An empty image URL hides the banner and sets the scroll view's height to
                        // match its parent so the list takes the freed space.
                        if(todosLosDatos.promocionimagen!=""){
                            Picasso.get().load(todosLosDatos.promocionimagen).into(findViewById<ImageView>(R.id.imgBanner))
                        }else{
                            findViewById<ImageView>(R.id.imgBanner).visibility = ImageView.GONE
                            findViewById<ScrollView>(R.id.scrollView).layoutParams.height = matchParent
                        }
                        // Any null field in a category aborts the loop at that entry; rows already
                        // added stay, the rest are dropped and the error is shown.
                        try {
                            for (values in todosLosDatos.listacategorias!!) {

                                // The category id becomes the row's tag, which the shared click
                                // listener reads back.
                                AddRows(values.nombre!!, values.imagen!!, values.id)
                            }
                        } catch (e: Exception) {
                            Toast.makeText(applicationContext, e.message, Toast.LENGTH_LONG).show()
                        }

                    }else{
                        Toast.makeText(applicationContext, "Ocurrio un error, ${todosLosDatos.mensaje}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        // Runs right after the fetch is started, not after it finishes; varNombre and varDireccion
        // are already set because obtenerVariables ran synchronously.
        val actionBarTitle = customActionBar.findViewById<TextView>(R.id.actionbar_title)
        val actionBarSubtitle = customActionBar.findViewById<TextView>(R.id.actionbar_subtitle)

        actionBarTitle.text=varNombre
        actionBarSubtitle.text=varDireccion

        // The `!!` throws if the activity's theme provides no action bar.
        supportActionBar!!.setCustomView(customActionBar, params)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
    }

    /**
     * Back calls onBackPressed, which finishes this screen and opens MainActivity, and is consumed
     * so that the key-up does not do it again.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if(KeyEvent.KEYCODE_BACK==keyCode)
        {
            onBackPressed()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true}
            else ->super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtras(guardarVariables())
        startActivity(intent)
        this.finish()
    }

    /**
     * Uses the same keys that obtenerVariables reads, plus "idCategoria", so the next screen gets
     * the branch context and the chosen category.
     */
    private fun guardarVariables(): Bundle {
        val bundle = Bundle()
        bundle.putString("id", idsucursal)
        bundle.putString("nombre", varNombre)
        bundle.putString("direccion", varDireccion)
        bundle.putInt("idCategoria", idcategoria)
        return bundle
    }

    /**
     * idcategoria is not read back here, so each new start of this screen begins with
     * Int.MIN_VALUE.
     */
    private fun obtenerVariables() {
        val extras = getIntent().getExtras()
        if (extras != null) {
            idsucursal = extras.getString("id")
            varNombre = extras.getString("nombre")
            varDireccion = extras.getString("direccion")

        }
    }

    /**
     * Builds one category row with three fixed-size columns: the image (180 px), the name (650 px)
     * and an arrow (155 px), each 215 px tall. A 1 px black line is added after the row as a
     * separator. The sizes are raw pixels, so the row's width does not scale with screen density.
     */
    fun AddRows(rowText: String, imagenUrl: String, i: Int)

    {
        // Rows are appended to this layout and nothing clears it, so each call adds below the rows
        // added before.
        val table = findViewById<LinearLayout>(R.id.linearLayout)

        var row = TableRow(this)
        var imagen = ImageView(this)
        var eleccion = ImageView(this)
        var text = TextView(this)
        var n1 = LinearLayout(this)
        var n2 = LinearLayout(this)
        var n3 = LinearLayout(this)
        var linea = LinearLayout(this)

        //linea de separacion row
        linea.setBackgroundColor(resources.getColor(R.color.colorBlack))
        linea.layoutParams =
            TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                1
            )

        n1.orientation = LinearLayout.VERTICAL
        n1.layoutParams =
            TableRow.LayoutParams(
                180,
                215
            )
        n1.gravity = Gravity.CENTER_VERTICAL

        n2.orientation = LinearLayout.VERTICAL
        n2.layoutParams =
            TableRow.LayoutParams(
                650,
                215
            )
        n2.gravity = Gravity.CENTER_VERTICAL

        n3.orientation = LinearLayout.VERTICAL
        n3.layoutParams =
            TableRow.LayoutParams(
                155,
                215
            )
        n3.gravity = Gravity.CENTER_VERTICAL

        row.layoutParams =
            TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                215
            )
        row.gravity = Gravity.CENTER_VERTICAL
        row.setBackgroundColor(resources.getColor(R.color.colorWhite))
        // The 100 px left padding shifts all three columns; with the widths above the row's
        // content spans 100 + 180 + 650 + 155 = 1085 px.
        row.setPadding(100, 0, 0, 0)
        row.isClickable = true
        row.tag = i


        //proporcion img
        imagen.layoutParams =
            TableRow.LayoutParams(
                180,
                180
            )
        imagen.setPadding(5, 0, 0, 0)
        //logo
        Picasso.get().load(imagenUrl).into(imagen)

        //nombre de la categoria
        text.setText(rowText)

        // estilo del texto1
        text.setPadding(170, 0, 0, 0)
        text.setTextSize(15F)
        text.setTypeface(null, Typeface.BOLD)
        text.setTextColor(resources.getColor(R.color.colorBlue))

        //boton direccion
        eleccion.layoutParams =
            TableRow.LayoutParams(
                60,
                60
            )
        eleccion.setPadding(20, 0, 0, 0)
        eleccion.setImageResource(R.drawable.btn_backgrey)
        // Turning the back icon by 180 degrees makes it point forward as a "go to" arrow.
        eleccion.rotation = 180F

        n2.addView(text)
        n1.addView(imagen)
        n3.addView(eleccion)
        row.addView(n1)
        row.addView(n2)
        row.addView(n3)
        table.addView(row)
        table.addView(linea)

        //onClickrow
        row.setOnClickListener(onClickListener)

    }

    /**
     * The row's tag was set to the category id in AddRows, so the cast to Int holds for every row
     * built there.
     */
    private val onClickListener = View.OnClickListener { row ->


        idcategoria = row.tag as Int

        val intent = Intent(this, ElegirProductoActivity::class.java)

        intent.putExtras(guardarVariables())
        // finish() only schedules this activity to close, so startActivity on the next line still
        // launches the product screen.
        finish()
        startActivity(intent)
    }

}
