/*
 * Shows a list of Ingrediente entries as grid cells, using the same extras_gridview layout and
 * view ids as GridHandler. For each position, getView inflates a new cell and sets the name and
 * the integer price as text. It keeps the ingredient id on the image view and the price on the
 * price view as tags, and has Picasso load the image unless imagen is the empty string. Counts,
 * items and ids come straight from the extra list, and an id is just the position, so the fourth
 * cell reports 3.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.MutableLiveData

import com.gallevio.mangiamos.R
import com.squareup.picasso.Picasso

import java.util.ArrayList

class GridIngredientesHandler(context: Context, extra: ArrayList<Ingrediente>) : BaseAdapter() {

    var extra: ArrayList<Ingrediente> = extra
    var context: Context? = context
    var selectedIngredientesPrecio: MutableLiveData<Double?> = MutableLiveData()

    override fun getItem(position: Int): Any {
        return extra[position]
    }

    override fun getItemId(position: Int) : Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getCount(): Int {
        return extra.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        val ingredientes = extra[position]
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.extras_gridview, null)

        // An empty imagen leaves the image view as the layout inflated it.
        if(ingredientes.imagen != "") {
            val picasso = Picasso.get().load(ingredientes.imagen)
            picasso.into(view.findViewById<ImageView>(R.id.imgExtra))
        }
        view.findViewById<ImageView>(R.id.imgExtra).tag = ingredientes.id
        view.findViewById<TextView>(R.id.txtIngredientes).tag = ingredientes.precio
        view.findViewById<TextView>(R.id.txtIngredientes).text = ingredientes.precio.toString()
        view.findViewById<TextView>(R.id.txtNombre).text = ingredientes.nombre

        return view
    }
}
