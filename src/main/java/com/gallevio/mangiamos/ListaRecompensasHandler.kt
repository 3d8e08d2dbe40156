/*
 * Adapts a list of Recompensa to an adapter view: each row shows a reward's point cost and
 * description, keeps its type, id, image and quantity as view tags, and loads its image with
 * Picasso.
 */
package com.gallevio.mangiamos

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import java.util.ArrayList

import unnamed.Recompensa

class ListaRecompensasHandler(context: Context, var extra: ArrayList<Recompensa>) : BaseAdapter() {
    var context: Context? = context

    override fun getCount(): Int {
        return extra.size
    }

    override fun getItem(position: Int): Any {
        return extra[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val recompensa = extra[position]
        val vi = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = vi.inflate(R.layout.recompensas_gridview, null)
        v.findViewById<TextView>(R.id.txtPts)?.text = recompensa.puntoscosto.toString()
        // The tags hold values that the row does not display, so any code holding the row view can
        // read the reward's type, id, image and quantity back from it.
        v.findViewById<TextView>(R.id.txtPts).tag = recompensa.tipo
        v.findViewById<TextView>(R.id.txtNombre)?.text = recompensa.descripcion
        v.findViewById<TextView>(R.id.txtNombre)?.tag = recompensa.idrecompensa
        v.findViewById<ImageView>(R.id.imgExtra).tag = recompensa.imagen
        v.findViewById<TextView>(R.id.textView36).tag = recompensa.cantidad

        // An empty image string skips the load and leaves the ImageView as inflated; otherwise
        // Picasso loads asynchronously into that view.
        if (recompensa.imagen != "") {
            Picasso.get().load(recompensa.imagen).into(v.findViewById<ImageView>(R.id.imgExtra))
        }
        return v
    }
}
