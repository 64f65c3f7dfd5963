/*
 * Runs the real MainActivity under Robolectric against a local ContentServer that serves a folder.
 * runApp stores the server address, token and instance id in the settings preferences before the
 * activity is created, because onCreate reads them there. It then advances the paused main looper
 * in step with wall-clock time, so the network and player callbacks posted to the looper run.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

const val TOKEN = "tvmedia-stub-device-token_0123456789abcdefg"

/**
 * Starts the stub server on [folder] and the app on it, drives the main looper for [seconds], then
 * hands the activity and the app's log lines (tag TVMedia) to [check] before the app is closed.
 */
fun runApp(folder: File, seconds: Double, appInstanceId: String, print: Boolean = false, check: (MainActivity, List<String>) -> Unit) {
    ContentServer(folder, TOKEN).use { server ->
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
            .putString("server", server.start().toString()).putString("token", TOKEN).putString("appInstanceId", appInstanceId).commit()
        // setup drives the activity through create, start and resume, so play begins under the
        // STARTED lifecycle.
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        var printed = 0
        fun logs() = ShadowLog.getLogsForTag("TVMedia").map { it.msg }
        var last = System.currentTimeMillis()
        // The main looper's clock follows the real one, which the network and the player's threads use.
        while (last < end) {
            Thread.sleep(10)
            val now = System.currentTimeMillis()
            // Idles by exactly the real time elapsed since the last step, about 10 ms per pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            // printed counts the lines already shown, so each pass prints only new log lines.
            if (print) logs().drop(printed).forEach { println(it); printed++ }
        }
        check(app.get(), logs())
        // Teardown runs onDestroy, which cancels the app's coroutines and releases the player,
        // before use closes the server.
        app.pause().stop().destroy()
    }
}

/** The README's run command: mvn test -Dtest=RunApp [-Dfolder=samples] [-Dseconds=20] [-Dshot=target/screen.png]. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
class RunApp {
    @Test
    fun run() {
        val seconds = System.getProperty("seconds", "20").toDouble()
        runApp(File(System.getProperty("folder", "samples")), seconds, System.getProperty("appInstanceId", "8000000"), print = true) { activity, _ ->
            val screen = activity.window.decorView
            // Sized to the decor view, whose size follows the configured screen qualifiers.
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            val shot = File(System.getProperty("shot", "target/screen.png")).absoluteFile
            // PNG is lossless, so the quality argument of 100 has no effect.
            shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen saved to $shot; state: " + activity.store.state.value.run { "$status $errorCode" })
        }
    }
}
