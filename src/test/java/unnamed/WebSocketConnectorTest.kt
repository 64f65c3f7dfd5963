/*
 * Robolectric tests of WebSocketConnector's reconnect loop, run by driving the main looper by hand
 * while OkHttp works on real threads. The first test uses a live ContentServer socket. It closes
 * the socket from the server twice and checks that each reconnect waits about 1 s. It then checks
 * that cancelling the job closes the socket and that no further attempts follow. The second test
 * points at localhost:9 and times each logged disconnect, checking that the waits double from 1 s
 * and stop at 60 s.
 */
package unnamed

import android.os.Looper
import android.os.SystemClock
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WebSocketConnectorTest {
    /**
     * The connector runs on Dispatchers.Main, so its delays only elapse when this shadow looper is
     * idled or advanced.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Each drop is counted by its websocket.disconnected log line under the tag TVMedia.
     */
    private fun disconnects() = ShadowLog.getLogsForTag("TVMedia").count { "websocket.disconnected" in it.msg }

    // Runs the main looper without moving its clock until the real network work is done.
    private fun awaitReal(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            // Fails the test once the real work has taken more than 5 s of wall-clock time.
            assertTrue(System.currentTimeMillis() < end)
            looper.idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun reconnectsAfterServerCloseAndCancelCloses() {
        // A 43-character token containing _ and -, which DeviceSocket must find as the last path
        // segment.
        val token = "a".repeat(40) + "_-9"
        ContentServer(Files.createTempDirectory("content").toFile(), token).use { content ->
            val url = content.start()
            val socket = content.socket
            val connector = WebSocketConnector(PlaybackSession(url, OkHttpClient(), token), MediaRecord(0, false), ConnectionState(), ResultChannel())
            val job = CoroutineScope(Dispatchers.Main).launch { connector.runWebSocket() }
            awaitReal { socket.opens.get() == 1 && connector.resultChannel.connected.value }
            // The second wait is 1 s again: the opened socket reset the attempt count.
            for (round in 1..2) {
                socket.closeAll()
                awaitReal { disconnects() == round && !connector.resultChannel.connected.value }
                // The drop happened at clock time t. At t+980 ms no new call exists yet, and at
                // t+1510 ms one does, so the wait is 1 s with under 530 ms of slack.
                looper.idleFor(Duration.ofMillis(980))
                assertNull(connector.activeCall)
                looper.idleFor(Duration.ofMillis(530))
                assertNotNull(connector.activeCall)
                awaitReal { socket.opens.get() == round + 1 && connector.resultChannel.connected.value }
            }
            job.cancel()
            // socket.open only empties when the server side sees onClosed or onFailure, so this
            // waits until the cancel has actually closed the socket.
            awaitReal { socket.open.isEmpty() && job.isCompleted }
            // 61 s is past the 60 s cap. Three opens (the first plus two reconnects) and two
            // disconnects prove that the cancel stopped the loop and that its own close was not
            // logged as a disconnect.
            looper.idleFor(Duration.ofSeconds(61))
            assertEquals(3, socket.opens.get())
            assertEquals(2, disconnects())
        }
    }

    @Test
    fun failedAttemptsBackOffDoublingUpToAMinute() {
        // Each attempt to localhost:9 is expected to fail, so each logged disconnect marks one
        // failed attempt.
        val session = PlaybackSession("http://localhost:9/".toHttpUrl(), OkHttpClient(), "not-a-token")
        val connector = WebSocketConnector(session, MediaRecord(0, false), ConnectionState(), ResultChannel())
        val job = CoroutineScope(Dispatchers.Main).launch { connector.runWebSocket() }
        val times = mutableListOf<Long>()
        while (times.size < 9) {
            // Tasks run one at a time, so the uptime read right after the task that logged a
            // disconnect is that disconnect's time on the looper clock.
            looper.runOneTask()
            if (disconnects() > times.size) times += SystemClock.uptimeMillis()
        }
        job.cancel()
        val gaps = times.zipWithNext { a, b -> b - a }
        // There are eight gaps between nine disconnects: 1, 2, 4, 8, 16 and 32 s, then 60 s twice
        // where doubling would give 64 s. Each gap may run up to 500 ms over its base.
        listOf(1000L, 2000, 4000, 8000, 16000, 32000, 60000, 60000).forEachIndexed { i, base ->
            assertTrue("gap $i: ${gaps[i]}", gaps[i] >= base && gaps[i] < base + 500)
        }
    }
}
