package com.gallevio.mangiamos

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

/**
 * These keys are not read anywhere in this fragment.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/*El fragmento CuentaFragment se encarga de la interfaz de usuario para tener acceso a la
* informacion de la cuenta del usuario*/
class CuentaFragment : Fragment() {

    private lateinit var mView: View

    /*Se sobre-escribe esta funcion para inflar el layout del fragmento y configurar
    * sus vistas segun la sesion guardada*/
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment

        mView = inflater.inflate(R.layout.fragment_cuenta, container, false)

        // shared preference that contains session info
        val sharedPrefName = "SessionInfo"
        // activity!! throws if the fragment is not attached while its view is being built.
        val sharedPref = activity!!.getSharedPreferences(sharedPrefName , Context.MODE_PRIVATE)
        // A userid of 0 is the default for a missing key and is taken to mean nobody is logged in,
        // so a real user id of 0 would look logged out.
        val savedUserId = sharedPref.getInt("userid", 0)
        val savedUserName = sharedPref.getString("username", "")
        val savedUserEmail = sharedPref.getString("useremail", "")


        // if the userid was correctly read, then it's logged in
        if(savedUserId != 0) {
            // hide unwanted layout
            val loggedOffLayout = mView.findViewById<ConstraintLayout>(R.id.LoggedOffView)
            // Both branches set both layouts so that exactly one of the two panels is visible
            // whatever the XML default is.
            loggedOffLayout.visibility = View.GONE

            // show wanted layout
            val loggedInLayout = mView.findViewById<ConstraintLayout>(R.id.LoggedInView)
            loggedInLayout.visibility = View.VISIBLE

            // show user's informationd
            val userName = mView.findViewById<TextView>(R.id.txtNombreUsuario)
            // The name and email are shown only in the logged-in branch; missing keys show as
            // empty text.
            userName.text = savedUserName
            val userEmail = mView.findViewById<TextView>(R.id.txtCorreoUsuario)
            userEmail.text = savedUserEmail
        }
        else{
            // show wanted layout
            val loggedOffLayout = mView.findViewById<ConstraintLayout>(R.id.LoggedOffView)
            loggedOffLayout.visibility = View.VISIBLE

            // hide unwanted layout
            val loggedInLayout = mView.findViewById<ConstraintLayout>(R.id.LoggedInView)
            loggedInLayout.visibility = View.GONE
        }


        // row dudas
        val tabledudas = mView.findViewById<TableRow>(R.id.btndudas)
        tabledudas.setOnClickListener {
            val builder = AlertDialog.Builder(context)
            // setCancelable(false) means the dialog only closes through the Ok button.
            builder.setMessage("Envia un mensaje a: soporte@ayuda.example").setCancelable(false).setPositiveButton("Ok") { dialog, id ->
                dialog.cancel()
            }
            val alert = builder.create()
            alert.setTitle("Dudas?")
            alert.show()
        }

        // row editar direccion
        val tableEditarDireccion = mView.findViewById<TableRow>(R.id.btnEditarDireccion)
        // These rows open their screens no matter whether a session exists.
        tableEditarDireccion.setOnClickListener {
            val intent = Intent(activity, EditarDireccionActivity::class.java)
            activity?.startActivity(intent)
        }

        // row editar metodos de pago
        val tableEditarMetodos = mView.findViewById<TableRow>(R.id.btnEditarMetodos)
        tableEditarMetodos.setOnClickListener {
            val intent = Intent(activity, EditarMetodosActivity::class.java)
            activity?.startActivity(intent)
        }

        // row historial
        val tableHistorial = mView.findViewById<TableRow>(R.id.btnHistorial)
        tableHistorial.setOnClickListener {
            val intent = Intent(activity, HistorialActivity::class.java)
            activity?.startActivity(intent)
        }


        // row terminos y condiciones
        val tableTerminos = mView.findViewById<TableRow>(R.id.btnTerminos)
        tableTerminos.setOnClickListener {
            val intent = Intent(activity, TerminosActivity::class.java)
            activity?.startActivity(intent)
        }

        // btn cerrar sesion
        val tableLogout = mView.findViewById<TableRow>(R.id.btnCerrarSesion)
        tableLogout.setOnClickListener {
            // clear() wipes every key in SessionInfo, not just the user fields, and apply() writes
            // in the background without waiting.
            val sharedPrefEditor = sharedPref.edit()
            sharedPrefEditor.clear()
            sharedPrefEditor.apply()

            // The toast uses the fragment's context before finish, while the fragment is still
            // attached.
            Toast.makeText(context, "Su sesion ha finalizado", Toast.LENGTH_LONG).show()

            // finish current activity
            activity?.finish()

            // redirect to main activity
            val intent = Intent(activity, MainActivity::class.java)
            // startActivity is called after finish on purpose; the finishing activity can still
            // launch MainActivity, which rebuilds the UI without the session.
            activity?.startActivity(intent)
        }

        // btn iniciar sesion
        val btnLogin = mView.findViewById<Button>(R.id.btnLogin)
        btnLogin.setOnClickListener {
            // redirect user to login activity
            val intent = Intent(activity, IniciarSesionActivity::class.java)
            // The login screen is started before this activity is finished, so the activity is
            // still available to launch it.
            activity?.startActivity(intent)

            // stop currently open activity
            activity?.finish()
        }

        return mView
    }

}
