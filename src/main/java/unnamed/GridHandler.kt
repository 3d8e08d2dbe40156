/*
 * Shows a list of Complementos as grid cells, inflating a new extras_gridview layout for each
 * position. getView writes the name and the price as text. It puts the idcomplemento on the image
 * view and the price on the price view as tags. It has Picasso load the image only when imagen is
 * non-empty. getItem, getCount and getItemId read the extra list when called, so reassigning it
 * changes what the grid reports on its next query.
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

class GridHandler(context: Context, extra: ArrayList<Complementos>) : BaseAdapter() {

    var extra: ArrayList<Complementos> = extra
    var context: Context? = context
    var selectedComplementosPrecio: MutableLiveData<Double?> = MutableLiveData()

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
        val extras = extra[position]
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.extras_gridview, null)

        if(extras.imagen != "") {
            val picasso = Picasso.get().load(extras.imagen)
            picasso.into(view.findViewById<ImageView>(R.id.imgExtra))
        }
        // The tags keep the id and price on the cell's views, so code holding only a cell can read
        // them back without the list.
        view.findViewById<ImageView>(R.id.imgExtra).tag = extras.idcomplemento
        view.findViewById<TextView>(R.id.txtIngredientes).tag = extras.precio
        view.findViewById<TextView>(R.id.txtIngredientes).text = extras.precio.toString()
        view.findViewById<TextView>(R.id.txtNombre).text = extras.nombre

        return view
    }
}
