package unnamed

import android.app.Activity
import android.widget.Toast

/**
 * doAsync's exceptionHandler for a screen's request: a failed call or an unreadable reply is told to
 * the user on the main thread instead of leaving the screen empty.
 */
fun Activity.avisoDeFalla(): (Throwable) -> Unit = {
    runOnUiThread { Toast.makeText(applicationContext, "Ocurrio un error, intente de nuevo", Toast.LENGTH_LONG).show() }
}
