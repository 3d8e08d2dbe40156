/*
 * Adapts a list of ListaSucursales to a ListView. For each position it inflates a sucursales_row
 * and fills the title with the branch name and the subtitle with its address.
 */
package com.gallevio.mangiamos

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import unnamed.ListaSucursales

class SucursalesAdapter(private val context: Context,
                        private val dataSource: List<ListaSucursales>) : BaseAdapter() {

    private val inflater: LayoutInflater
            = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return dataSource.size
    }

    override fun getItem(position: Int): Any {
        return dataSource[position]
    }

    /**
     * The row id is just the position, so ids carry no branch identity, and callers must index
     * dataSource by position.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val rowView = inflater.inflate(R.layout.sucursales_row, parent, false)

        val titleTextView = rowView.findViewById<TextView>(R.id.titulotxt)
        val subtitleTextView = rowView.findViewById<TextView>(R.id.subtitulotxt)

        // getItem returns Any, so the cast brings back the element type.
        val sucursales = getItem(position) as ListaSucursales

        titleTextView.text = sucursales.nombre
        subtitleTextView.text = sucursales.direccion
        return rowView
    }

}
