package unnamed

import kotlin.coroutines.CoroutineContext
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

// Listener of one device socket attempt: an opened socket resets the attempt count and reports connected; a close
// or a failure ends the connector's wait on `signal`.
class cf(
    val context: CoroutineContext,
    private val attempt: h32,
    private val connector: WebSocketConnector,
    private val signal: r10,
    variant: Int,
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        attempt.i = 0
        connector.resultChannel.a(true)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = end()

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = end()

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = end()

    private fun end() {
        signal.channel.trySend(Unit)
    }
}
