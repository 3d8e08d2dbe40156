/*
 * Builds two modal UI pieces: a centred message popup and a password-recovery dialog. CreatePopUp
 * inflates a layout, writes the text into it, wires its button to dismiss it, and shows it over
 * the given parent. CreateRecoverPopUp wraps an email field in a dialog whose accept button sends
 * the address on a background thread and shows the server's message as a toast.
 */
package unnamed

import android.app.AlertDialog
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import com.gallevio.mangiamos.R
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.android.material.textfield.TextInputLayout
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class PopUp {

     fun CreatePopUp (parent : ViewGroup, text: String, inflater : LayoutInflater) {

         // Inflated without a parent view, so the popup takes its size from the layout's own
         // content through WRAP_CONTENT.
         val customView = inflater.inflate(R.layout.activity_pop_up_window, null)
         val mPopupWindow = PopupWindow(
             customView,
             ViewGroup.LayoutParams.WRAP_CONTENT,
             ViewGroup.LayoutParams.WRAP_CONTENT
         )
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
             mPopupWindow.elevation = 10.0F
         }

         val message = customView.findViewById<TextView>(R.id.text_view)
         val closeButton = customView.findViewById<Button>(R.id.button_popup)

         message.text = text

         closeButton.setOnClickListener {
             mPopupWindow.dismiss()
         }

         // Slide transitions on PopupWindow need API 23, and are set before the window is shown.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
             val slideIn = Slide()
             slideIn.setSlideEdge(Gravity.BOTTOM)
             mPopupWindow.enterTransition = slideIn
             val slideOut = Slide()
             slideOut.setSlideEdge(Gravity.BOTTOM)
             mPopupWindow.exitTransition = slideOut
         }

         // Asks the parent to animate its next layout change just before the popup appears at the
         // centre with zero offset.
         TransitionManager.beginDelayedTransition(parent)
         mPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0)

     }

    fun CreateRecoverPopUp(context: Context, resources: Resources){
        val containerEditText = TextInputLayout(context).apply {
            val margin = resources.getDimensionPixelOffset(R.dimen.activity_horizontal_margin)
            setPadding(margin, 0, margin, 0)
        }

        val recover = EditText(context)

        containerEditText.hint = "Email"

        containerEditText.addView(recover)
        val dialog = AlertDialog.Builder(context)
            .setTitle("Recuperar contraseña")
            .setView(containerEditText)
            .setMessage("Ingrese su correo")
            .setPositiveButton("Aceptar") { dialog, _ ->
                doAsync({ Handler(Looper.getMainLooper()).post { Toast.makeText(context, "Ocurrio un error, intente de nuevo", Toast.LENGTH_SHORT).show() } }) {
                    val result = CallHandler().RecuperarContraseña(recover.text.toString())
                    // Parses the raw reply into Response with Jackson; a parse failure goes to the
                    // error handler above, and only mensaje is shown.
                    val mResponse = jacksonObjectMapper().readValue<Response>(result)
                    uiThread {
                        Toast.makeText(context, mResponse.mensaje, Toast.LENGTH_SHORT).show()
                    }
                }
                // Closes the dialog at once, without waiting for the background request, so the
                // result toast appears after the dialog is gone.
                dialog.cancel()
            }.setNegativeButton("Cancelar") { dialog, _ ->
                dialog.cancel()
            }.create()
        dialog.show()
    }
}
