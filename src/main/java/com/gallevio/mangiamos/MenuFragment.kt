/*
 * Inflates the menu fragment's layout and wires two click handlers. The search button opens
 * MapsActivity, and the "ubicacion" text opens TerminosActivity. Both use the same
 * slide-in-from-bottom transition. The safe calls on getActivity() skip the launch when the
 * fragment is not attached to an activity.
 */
package com.gallevio.mangiamos

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.gallevio.mangiamos.R

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class MenuFragment : Fragment() {

    /**
     * Assigned only in onCreateView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var menuView: View
    lateinit var terminosTxt: TextView
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        menuView = inflater.inflate(R.layout.fragment_menu, container, false)

        menuView.findViewById<Button>(R.id.btnBuscar).setOnClickListener {
            val intent = Intent(getActivity(), MapsActivity::class.java)
            getActivity()?.startActivity(intent)
            // Must follow startActivity so that the custom animation applies to that transition
            // instead of the default one.
            getActivity()?.overridePendingTransition(R.transition.slide_out_bottom, R.transition.slide_in_bottom)
        }

        menuView.findViewById<TextView>(R.id.ubicacion).setOnClickListener {
            val intent = Intent(getActivity(), TerminosActivity::class.java)
            getActivity()?.startActivity(intent)
            getActivity()?.overridePendingTransition(R.transition.slide_out_bottom, R.transition.slide_in_bottom)
        }

        return menuView
    }


}
