/*
 * Keeps a device WebSocket open for as long as the calling coroutine is active. Each pass builds
 * the socket URL from the server and a checked token. It opens the socket with a listener that
 * gets the coroutine context, the attempt counter, this connector and a one-slot disconnect
 * channel, then waits on that channel. After each disconnect or failure it cancels the socket,
 * publishes false, logs, records a failure and sleeps with backoff before the next pass.
 */
package unnamed

import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Request
import okhttp3.WebSocket

class WebSocketConnector(
    val config: PlaybackSession,
    val source: MediaRecord,
    val connectionState: ConnectionState,
    val resultChannel: ResultChannel,
) {
    @Volatile
    var activeCall: WebSocket? = null

    suspend fun runWebSocket() {
        val attempt = Ref.IntRef()
        try {
            while (coroutineContext.isActive) {
                val disconnectSignal = Channel<Unit>(1)
                try {
                    val token = config.credential(source).token
                    // The token must be exactly 43 letters, digits, underscores or hyphens;
                    // otherwise require throws and the pass counts as a failure.
                    require(Pattern.compile("[A-Za-z0-9_-]{43}").matcher(token).matches())

                    val urlBuilder = config.server.resolve("/ws/device")!!.newBuilder()
                    urlBuilder.addPathSegment(token)
                    val url = urlBuilder.build()
                    val clientBuilder = config.client.newBuilder()
                    // Zero turns off OkHttp's read timeout and ping frames for this client.
                    clientBuilder.readTimeout(0L, TimeUnit.MILLISECONDS)
                    clientBuilder.pingInterval(0L, TimeUnit.MILLISECONDS)
                    val client = clientBuilder.build()
                    val request = Request.Builder()
                    request.url(url)
                    request.header("Origin", config.origin)
                    activeCall = client.newWebSocket(request.build(), DeviceSocketListener(coroutineContext, attempt, this, disconnectSignal))
                    // The loop waits here until disconnectSignal.receive returns.
                    disconnectSignal.receive()
                } catch (error: CancellationException) {
                    // On cancellation the socket is cancelled and the exception is rethrown, which
                    // ends the loop.
                    activeCall?.cancel()
                    activeCall = null
                    throw error
                } catch (error: Exception) {
                    connectionState.recordFailure()
                } finally {
                    activeCall?.cancel()
                    activeCall = null
                    disconnectSignal.close(null)
                    resultChannel.publish(false)
                }

                val fields = LinkedHashMap<String, JsonElement>()
                fields["event"] = JsonPrimitive("websocket.disconnected")
                Log.i("TVMedia", JsonObject(fields).toString())
                // After a caught exception recordFailure has already run once, so a failed pass
                // records two failures.
                connectionState.recordFailure()

                // Exponential backoff capped at one minute, plus jitter.
                val attemptIndex = attempt.element++
                val jitterSource = Random.Default
                // With attempt index 0 the delay is 1000 ms, index 3 gives 8000 ms, and index 6 or
                // more gives 64000 capped to 60000, each plus 0 to 499 ms of jitter.
                val delayMs = Math.min(60000L, 1000L shl attemptIndex.coerceIn(0, 6)) + jitterSource.nextLong(0L, 500L)
                delay(delayMs)
            }
        } finally {
            activeCall?.cancel()
            activeCall = null
        }
    }
}
