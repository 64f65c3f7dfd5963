package unnamed

import okhttp3.HttpUrl
import okhttp3.OkHttpClient

// The server address, HTTP client and device token the device socket connects with.
class PlaybackSession(val server: HttpUrl, val client: OkHttpClient, private val token: String) {
    // scheme://host:port, sent as the socket's Origin
    val origin get() = "${server.scheme}://${server.host}:${server.port}"

    fun credential(source: MediaRecord) = DeviceCredential(token)
}

class DeviceCredential(val token: String)
