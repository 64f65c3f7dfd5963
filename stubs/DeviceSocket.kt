// Stands in for the server's device socket, /ws/device/<token>, on OkHttp's mockwebserver3: upgrades to a web socket
// when the token and the Origin header match, else answers 403.
package unnamed

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Tracks upgraded sockets in open until they close or fail, counts each opening in opens, echoes a
 * peer's close code, and closeAll closes each socket with 1000.
 */
class DeviceSocket(val token: String) {
    val open = CopyOnWriteArrayList<WebSocket>()
    val opens = AtomicInteger()

    fun respond(request: RecordedRequest, origin: String): MockResponse {
        if (request.url.pathSegments != listOf("ws", "device", token) || request.headers["Origin"] != origin) {
            return MockResponse.Builder().code(403).build()
        }
        return MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                open += webSocket
                opens.incrementAndGet()
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                open -= webSocket
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                open -= webSocket
            }
        }).build()
    }

    fun closeAll() {
        open.forEach { it.close(1000, null) }
    }
}
