// Stands in for OkHttp (okhttp3) under its shrunk names: nl1 = OkHttpClient and its Builder, cc2 = HttpUrl and its
// Builder, a3 = Request.Builder, ad = Request, r12 = WebSocket. Each hands on to the okhttp3 class it wraps.
package unnamed

import kotlin.time.Duration
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class nl1(val client: OkHttpClient) {
    constructor(builder: Builder) : this(builder.build())

    // newBuilder
    fun a() = Builder(client.newBuilder())

    // newWebSocket
    fun b(request: ad, listener: WebSocketListener) = r12(client.newWebSocket(request.request, listener))

    class Builder(private val builder: OkHttpClient.Builder) {
        // read timeout
        var w: Duration? = null

        // ping interval
        var y: Duration? = null

        fun build(): OkHttpClient {
            w?.let { builder.readTimeout(it) }
            y?.let { builder.pingInterval(it) }
            return builder.build()
        }
    }
}

class cc2(val url: HttpUrl) {
    // resolve
    fun a(path: String) = cc2(url.resolve(path)!!)

    // newBuilder
    fun f() = Builder(url.newBuilder())

    // origin: scheme://host:port
    fun b() = "${url.scheme}://${url.host}:${url.port}"

    class Builder(private val builder: HttpUrl.Builder) {
        // addPathSegment
        fun a(segment: String) = apply { builder.addPathSegment(segment) }

        // build
        fun b() = cc2(builder.build())
    }
}

class a3(defaultsMask: Int) {
    val builder = Request.Builder()

    // url
    var i: cc2? = null
        set(value) {
            field = value
            builder.url(value!!.url)
        }

    // header
    fun v(name: String, value: String) = apply { builder.header(name, value) }
}

class ad(builder: a3) {
    val request = builder.builder.build()
}

class r12(val socket: WebSocket) {
    // cancel
    fun a() = socket.cancel()
}
