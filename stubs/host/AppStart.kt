/*
 * The host's part of the start. Android itself can't run here, so Robolectric (from Maven Central)
 * stands in for it: this starts the backend stand-in and points CallHandler at it, creates the
 * manifest's Picasso provider as Android would, launches the launcher activity (MainActivity), prints
 * the texts its screen shows and writes a PNG screenshot of it to target/start.png.
 */
package host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.Servidor
import com.gallevio.mangiamos.MainActivity
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.CallHandler
import java.io.File
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val servidor = Servidor().iniciar()
        CallHandler.baseUrl = servidor.url
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.gallevio.mangiamos.com.squareup.picasso")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs callbacks the stubs posted to the main looper, such as map ready and last location,
        // before the screen is read.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        println("Screen: " + textos(root).joinToString(" | "))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
        servidor.detener()
    }

    private fun textos(vista: View): List<String> = when {
        !vista.isShown -> emptyList()
        vista is TextView -> listOf(vista.text.toString()).filter { it.isNotBlank() }
        vista is ViewGroup -> (0 until vista.childCount).flatMap { textos(vista.getChildAt(it)) }
        else -> emptyList()
    }
}

fun main() {
    val resultado = JUnitCore.runClasses(AppStart::class.java)
    resultado.failures.forEach { println(it.trace) }
    exitProcess(if (resultado.wasSuccessful()) 0 else 1)
}
