/*
 * The start: does the host's part and no more. It loads the stand-in data file into the Firestore
 * stand-in, starts the loopback server for the release API and the documents and points the
 * Globals settings at it, starts the manifest's launcher activity under Robolectric, follows it to
 * MainActivity and prints the texts on screen. It fails (mvn exits non-zero) when the app does not
 * start. Run it with the README's start command.
 */
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dk.solribex.dripdrop.activities.MainActivity
import dk.solribex.dripdrop.utility.Globals
import host.DataLoader
import host.LoopbackServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val server = startHost()
        try {
            val launcher = RuntimeEnvironment.getApplication().packageManager
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().packageName)!!
            val launcherClass = Class.forName(launcher.component!!.className) as Class<out android.app.Activity>
            val splash = Robolectric.buildActivity(launcherClass, launcher).setup().get()
            val next: Intent = shadowOf(splash).nextStartedActivity
            assertEquals(MainActivity::class.java.name, next.component!!.className)

            val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            idle { main.mGoogleMap.markers.isNotEmpty() }
            println("== ${main.getString(main.applicationInfo.labelRes)}: on screen ==")
            printTexts(main.window.decorView)
            println("== map: ${main.mGoogleMap.markers.size} stand markers ==")
        } finally {
            server.stop()
        }
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    companion object {
        /** The host's part: seed data, loopback server, settings pointing at it. */
        fun startHost(): LoopbackServer {
            DataLoader.load()
            val server = LoopbackServer()
            server.start()
            Globals.RELEASE_API_URL = server.baseUrl
            Globals.TERMS_LINK = server.baseUrl + "/terms.pdf"
            Globals.PRIVACY_POLICY_LINK = server.baseUrl + "/privacy-policy.pdf"
            return server
        }

        /** Runs the main looper (and lets background work land) until done() holds, at most ~5 s. */
        fun idle(done: () -> Boolean = { false }) {
            repeat(100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                if (done()) return
                Thread.sleep(10)
            }
        }
    }
}
