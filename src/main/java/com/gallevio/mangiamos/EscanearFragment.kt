/*
 * Shows the signed-in user's QR code, or a login prompt when no one is signed in. The user id and
 * QR text come from the "SessionInfo" preferences. A stored id of 0, which is also the default
 * when the key is missing, counts as logged out. The login button opens IniciarSesionActivity and
 * finishes the host activity.
 */
package com.gallevio.mangiamos

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import unnamed.QrEncoder

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class EscanearFragment : Fragment() {
    lateinit var escanearView: View
    internal var bitmap: Bitmap? = null
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        escanearView = inflater.inflate(R.layout.fragment_escanear, container, false)

        // activity!! needs the fragment to be attached, which holds while onCreateView runs.
        val sharedPref = activity!!.getSharedPreferences("SessionInfo", Context.MODE_PRIVATE)
        val userId : Int = sharedPref.getInt("userid",0)
        val qrcode : String? = sharedPref.getString("userqr", "")

        // Only one of the two layouts is visible at a time, chosen by the stored user id.
        if(userId != 0) {
            escanearView.findViewById<ConstraintLayout>(R.id.LoggedInView)?.setVisibility(View.VISIBLE)
            escanearView.findViewById<ConstraintLayout>(R.id.LoggedOffView)?.setVisibility(View.GONE)
            val qrCodeEncoder = QrEncoder()
            // The stored QR text goes to QrEncoder, and the returned bitmap is shown. This local
            // value shadows the bitmap field.
            val bitmap = qrCodeEncoder.TextToImageEncode(qrcode!!)
            escanearView.findViewById<ImageView>(R.id.ivQrCode).setImageBitmap(bitmap)
        } else {
            escanearView.findViewById<ConstraintLayout>(R.id.LoggedInView)?.setVisibility(View.GONE)
            escanearView.findViewById<ConstraintLayout>(R.id.LoggedOffView)?.setVisibility(View.VISIBLE)
        }

        // The listener is set whatever the login state.
        escanearView.findViewById<Button>(R.id.btnLogin).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                val i = Intent(this@EscanearFragment.activity, IniciarSesionActivity::class.java)
                this@EscanearFragment.activity?.startActivity(i);
                // Finishing the host activity means back from the login screen does not return to
                // it.
                this@EscanearFragment.activity?.finish()
            }
        })

        return escanearView
    }



}
