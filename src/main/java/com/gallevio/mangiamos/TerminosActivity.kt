package com.gallevio.mangiamos

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the terms and conditions; back returns to the screen that opened it.
 */
class TerminosActivity : AppCompatActivity() {
    /**
     * Only inflates the layout; back keeps the default behaviour and finishes this screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terminos)
    }
}
