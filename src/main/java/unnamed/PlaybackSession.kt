package unnamed

import okhttp3.HttpUrl
import okhttp3.OkHttpClient

// The server address, HTTP client and device token the device socket connects with.
class PlaybackSession(server: HttpUrl, client: OkHttpClient, private val token: String) {
    // server address
    val j = cc2(server)

    // HTTP client
    val k = nl1(client)

    // the credential for a source
    fun C(source: MediaRecord) = sf2(token)
}

// A device credential; `a` is its token.
class sf2(val a: String)
