/*
 * Shows the user's points in the points tab, read as text from the "puntos" key of "SessionInfo",
 * or an empty string if none is stored. Its redeem button finds the pager in the parent fragment's
 * view and moves it to the second page.
 */
package com.gallevio.mangiamos

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

class TabPuntosFragment: Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_tab_puntos, container, false)
        inflater.inflate(R.layout.fragment_recompensas, container, false)

        val puntos : String = obtenerPuntos()
        view.findViewById<TextView>(R.id.txtPuntos).text= puntos

        var btnCanjear = view.findViewById<Button>(R.id.btnCanjear)
        btnCanjear.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Switch the parent's pager to the rewards tab
                val parentFragment=this@TabPuntosFragment.parentFragment!!
                // This assumes the fragment sits inside a parent whose created view contains
                // R.id.pager, as RecompensasFragment's layout does; either !! throws otherwise.
                val viewPager=parentFragment.view!!.findViewById<ViewPager>(R.id.pager)
                // Index 1 is the second page, which RecompensasFragment labels "Recompensas".
                viewPager.currentItem = 1
            }

        });

        return view
    }

    fun obtenerPuntos(): String{
        val sharedPref: SharedPreferences = activity!!.getSharedPreferences("SessionInfo", Context.MODE_PRIVATE)
        return sharedPref.getString("puntos","")!!
    }

}
