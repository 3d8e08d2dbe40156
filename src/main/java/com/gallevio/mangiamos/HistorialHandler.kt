/*
 * Adapts a list of Ordenes to an adapter view: each row inflates historial_gridview and fills its
 * date, folio, time, state and formatted total from the order at that position.
 */
package com.gallevio.mangiamos

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import java.util.ArrayList

import unnamed.Ordenes

class HistorialHandler(context: Context, var extra: ArrayList<Ordenes>) : BaseAdapter() {
    var context: Context? = context

    override fun getCount(): Int {
        return extra.size
    }

    override fun getItem(position: Int): Any {
        return extra[position]
    }

    override fun getItemId(position: Int): Long {
        // The position doubles as the id, so an id names the same order only while the list order
        // stays unchanged.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val orden = extra[position]
        val vi = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = vi.inflate(R.layout.historial_gridview, null)
        v.findViewById<TextView>(R.id.txtFecha).text = orden.fecha
        v.findViewById<TextView>(R.id.txtFolio).text = orden.numorden
        v.findViewById<TextView>(R.id.txtHora).text = orden.hora
        v.findViewById<TextView>(R.id.txtEstado).text = orden.estado
        // Formats with two decimals in the default locale; for example, a total of 12.5 becomes
        // "12.50" and shows as "$ 12.50".
        val total = String.format("%.2f", orden.total)
        v.findViewById<TextView>(R.id.txtPrecio).text = "$ $total"
        return v
    }
}
