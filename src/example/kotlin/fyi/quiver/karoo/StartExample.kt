package fyi.quiver.karoo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import quiver.server.QuiverServer
import java.io.File

/**
 * The start, not a test: Robolectric is the Android host here, so this does the host's part and no
 * more. It starts the Quiver server stand-in, opens SettingsActivity as the launcher would with the
 * URL field pointed at that server, and creates OdometerExtension as the Karoo OS does (connected
 * to the Karoo OS stand-in); then prints the screen's texts, saves a picture of the screen to
 * target/settings.png, and prints the extension's log and a pairing code.
 *
 *     mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        val server = QuiverServer().start()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, launch).setup().get()
        activity.findViewById<EditText>(R.id.urlInput).setText("${server.baseUrl}/api/ride/ingest")
        val extension = Robolectric.buildService(OdometerExtension::class.java).create()

        println("== ${activity.title}")
        val form = activity.findViewById<TextView>(R.id.statusText).parent as ViewGroup
        for (i in 0 until form.childCount) {
            val view = form.getChildAt(i) as TextView
            println("${activity.resources.getResourceEntryName(view.id)}: ${view.text}" + (view.hint?.let { "  [$it]" } ?: ""))
        }
        val screen = activity.window.decorView
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        File("target/settings.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screen saved to target/settings.png")

        println("== extension log")
        ShadowLog.getLogsForTag("QuiverOdo").forEach { println(it.msg) }
        println("== Quiver server stand-in at ${server.baseUrl}, pairing code ${server.issueCode()}")
        extension.destroy()
        server.stop()
    }
}
