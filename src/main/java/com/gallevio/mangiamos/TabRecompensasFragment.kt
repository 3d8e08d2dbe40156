/*
 * Shows the reward catalogue in a grid, lets the user redeem an item they have enough points for,
 * and saves the choice before opening the order screen. onCreateView starts a background fetch of
 * the reward list and the points balance, then fills the grid and the points label on the UI
 * thread when the status is 200. A second background task loads any saved order from the
 * "SessionInfo" preferences. A grid click opens PopUpConfirmar, and accepting writes the reward
 * and order through guardarVariables, then swaps in MiordenFragment.
 */
package com.gallevio.mangiamos

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import unnamed.CallHandler
import unnamed.avisoDeFalla
import unnamed.DatosOrden
import unnamed.ObtenerRecompensas
import unnamed.ProductoOrdenes
import unnamed.RecompensaOrdenes

class TabRecompensasFragment : Fragment() {
    var grid: ListaRecompensasHandler? = null
    private lateinit var tabRecompensas: View
    var puntos: String = ""
    /**
     * Empty order kept until obtenerVariables finds saved "MiOrden" JSON; a redemption edits
     * whichever object is current at that moment.
     */
    private var parcelableDatosOrden: DatosOrden = DatosOrden(0, 0, "", "", "", "", "", "", 0.00, "", "", "", "", 0.00,0.00, arrayListOf<ProductoOrdenes>(), arrayListOf<RecompensaOrdenes>(), 0.0,0.0)
    /**
     * imagen, tipo, descripcion and cantidad hold the clicked row's tag values until
     * guardarVariables copies them to preferences.
     */
    var imagen: String = ""
    var tipo: String = ""
    var descripcion: String = ""
    var cantidad: Int? = 0

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        tabRecompensas = inflater.inflate(R.layout.fragment_tab_recompensas, container, false)


        // Errors inside the block go to the handler from avisoDeFalla; puntos is cached here so
        // the label and the click check read the same value.
        doAsync(activity?.avisoDeFalla()) {
            val respuesta = CallHandler().ListaRecompensas()
            val listaRecompensas: ObtenerRecompensas = jacksonObjectMapper().readValue(respuesta)
            puntos = obtenerPuntos()
            uiThread {
                if (listaRecompensas.status == 200){
                    grid = ListaRecompensasHandler(requireContext(), listaRecompensas.listarecompensa)

                    val table = tabRecompensas.findViewById<GridView>(R.id.gridView)
                    table.adapter = grid

                    var txtPuntos = tabRecompensas.findViewById<TextView>(R.id.txtPuntos)
                    txtPuntos.text = puntos

                }
            }
        }
        // Loads the saved order alongside the reward fetch; the two background tasks run in no
        // fixed order.
        doAsync {
           obtenerVariables()
        }
        tabRecompensas.findViewById<GridView>(R.id.gridView).setOnItemClickListener { parent, view, position, id ->

            // No stored points count as 0; points equal to the cost are enough.
            if((puntos.toIntOrNull() ?: 0) >= view.findViewById<TextView>(R.id.txtPts)?.text.toString().toInt()){

                // Each row carries its data in view tags: image in imgExtra, type in txtPts,
                // amount in textView36 and reward id in txtNombre, while txtPts text is the cost,
                // e.g. puntos "120" against cost "100" passes.
                imagen = view.findViewById<ImageView>(R.id.imgExtra).tag.toString()
                tipo = view.findViewById<TextView>(R.id.txtPts).tag.toString()
                descripcion = view.findViewById<TextView>(R.id.txtNombre).text.toString()
                cantidad = view.findViewById<TextView>(R.id.textView36).tag.toString().toInt()


                val extra = RecompensaOrdenes(view.findViewById<TextView>(R.id.txtNombre)?.tag.toString().toInt())

                // Points are re-read from preferences here rather than from the cached field, with
                // "" becoming 0.
                PopUpConfirmar(context,extra, obtenerPuntos().toIntOrNull() ?: 0)

            }


        }

        return tabRecompensas
    }

    /**
     * Returns "" when no points are stored; callers read it with toIntOrNull.
     */
    fun obtenerPuntos():String{
        // Needs the fragment attached to an activity, since activity!! throws otherwise.
        val sharedPref = activity!!.getSharedPreferences("SessionInfo", MODE_PRIVATE)
        return sharedPref.getString("puntos", "")!!
    }
    private fun guardarVariables(objeto:DatosOrden?) {

        val sharedPref = activity!!.getSharedPreferences("SessionInfo", Context.MODE_PRIVATE)

        // Each key is written in its own apply call, which saves asynchronously.
        sharedPref.edit().putString("tipoRecompensa", tipo).apply()
        sharedPref.edit().putString("descRecompensa", descripcion).apply()
        sharedPref.edit().putString("imagenRecompensa", imagen).apply()
        // cantidad is only ever assigned a non-null Int, so the !! holds.
        sharedPref.edit().putInt("cantidadRecompensa", cantidad!!).apply()

        // A null argument stores "" as the order; otherwise the field parcelableDatosOrden is
        // serialized, which is the same object the one shown caller passes.
        if(objeto == null){
            sharedPref.edit().putString("MiOrden","").apply()
        } else {
            sharedPref.edit().putString("MiOrden",jacksonObjectMapper().writeValueAsString(parcelableDatosOrden)).apply()
        }



    }
    private fun obtenerVariables() {
        val sharedPref = activity!!.getSharedPreferences("SessionInfo", MODE_PRIVATE)
        val obtenidoOrden = sharedPref.getString("MiOrden", "")!!
        // An empty string means no saved order, so the default object stays.
        if(obtenidoOrden != ""){
            parcelableDatosOrden = jacksonObjectMapper().readValue(obtenidoOrden)
        }

    }


    fun PopUpConfirmar(context: Context?, recompensas: RecompensaOrdenes, puntos:Int) {

        AlertDialog.Builder(context)
                .setTitle("¿Desea canjear la recompensa?")
                .setMessage("se perderán los puntos utilizados")
                .setPositiveButton("Aceptar")
                { di, i ->

                    parcelableDatosOrden.recompensaOrdenes?.clear()
                    // Clearing first leaves exactly one reward on the order, so a second
                    // redemption replaces the first.
                    parcelableDatosOrden.recompensaOrdenes?.add(recompensas)

                    guardarVariables(parcelableDatosOrden)

                    val targetFragment = MiordenFragment()
                    val fragmentManager =
                    activity!!.supportFragmentManager

                    // Replaces the contents of R.id.constraint and adds the change to the back
                    // stack, so Back returns to this tab.
                    fragmentManager.beginTransaction().setCustomAnimations(R.anim.nav_default_pop_enter_anim, R.anim.nav_default_pop_exit_anim)
                            .replace(R.id.constraint, targetFragment)
                            .addToBackStack(null)
                            .commit()



                    di.cancel()
                }
                .setNegativeButton("Cancelar")
                { dialog, i ->
                    dialog.cancel()
                }.create().show()


    }

}
