/*
 * OkHttp calls these methods on its own threads. When a socket opens, the listener resets the
 * shared attempt counter through the IntRef and publishes true on the connector's result channel.
 * Every close or failure only signals the channel that the connector waits on.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

// Listener of one device socket attempt: an opened socket resets the attempt count and reports connected; a close
// or a failure ends the connector's wait on `signal`.
class DeviceSocketListener(
    val context: CoroutineContext,
    private val attempt: Ref.IntRef,
    private val connector: WebSocketConnector,
    private val signal: Channel<Unit>,
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        attempt.element = 0
        connector.resultChannel.publish(true)
    }

    /**
     * An orderly close calls both onClosing and onClosed, so end can run twice for one socket.
     */
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = end()

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = end()

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = end()

    private fun end() {
        // trySend never suspends, so OkHttp's thread is not blocked. Whether a second signal is
        // kept depends on the capacity the creator gave the channel.
        signal.trySend(Unit)
    }
}
