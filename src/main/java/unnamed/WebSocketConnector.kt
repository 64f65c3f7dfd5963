package unnamed

import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.coroutines.coroutineContext

class WebSocketConnector(
    val config: PlaybackSession,
    val source: MediaRecord,
    val connectionState: ConnectionState,
    val resultChannel: ResultChannel,
) {
    @Volatile
    var activeCall: r12? = null

    suspend fun runWebSocket() {
        val attempt = h32()
        try {
            // Each pass is one connection attempt followed by a backoff delay.
            while (mx0.G(coroutineContext)) {
                val disconnectSignal = r10.c(1, 6, null)
                try {
                    val token = (config.C(source) as sf2).a
                    // The token must be exactly 43 characters from A-Z, a-z, 0-9, underscore and
                    // dash. A mismatch throws and is handled like any other failed attempt.
                    require(Pattern.compile("[A-Za-z0-9_-]{43}").matcher(token).matches())

                    val urlBuilder = (config.j as cc2).a("/ws/device").f()
                    urlBuilder.a(token)
                    val url = urlBuilder.b()
                    val clientBuilder = (config.k as nl1).a()
                    clientBuilder.w = h33.b(0L, TimeUnit.MILLISECONDS)
                    clientBuilder.y = h33.b(0L, TimeUnit.MILLISECONDS)
                    val client = nl1(clientBuilder)
                    val request = a3(8)
                    request.i = url
                    request.v("Origin", (config.j as cc2).b())
                    activeCall = client.b(ad(request), cf(coroutineContext, attempt, this, disconnectSignal, 5))
                    // The loop waits here until disconnectSignal.w returns.
                    disconnectSignal.w()
                } catch (error: CancellationException) {
                    // Cancellation closes the call and is rethrown, so no reconnect follows.
                    activeCall?.a()
                    activeCall = null
                    throw error
                } catch (error: Exception) {
                    connectionState.b()
                } finally {
                    // Runs on every exit, so a later attempt never sees the old call.
                    activeCall?.a()
                    activeCall = null
                    disconnectSignal.d(null)
                    resultChannel.a(false)
                }

                val fields = LinkedHashMap<String, c11>()
                fields["event"] = d11.a("websocket.disconnected")
                Log.i("TVMedia", q11(fields).toString())
                connectionState.b()

                // Exponential backoff capped at one minute, plus jitter.
                val attemptIndex = attempt.i++
                val jitterSource = a1.a.b()
                // Attempt index 0 gives 1000 ms and index 5 gives 32000 ms. A shift of 6 gives
                // 64000 ms, which min cuts to 60000. Jitter is added after the cap.
                val delayMs = Math.min(60000L, 1000L shl uw0.l(attemptIndex, 0, 6)) + uw0.m(jitterSource, 0L, 500L)
                md1.m(delayMs)
            }
        } finally {
            activeCall?.a()
            activeCall = null
        }
    }
}
