// Stand-in for the content server the app syncs from (not part of this repository): a mockwebserver3
// server that serves a folder (manifest.json and the entry files), honouring Range and If-Range with
// the file's SHA-256 as its entity tag, plus the device socket at /ws/device/<token>. A file named
// `status` in the folder holding an HTTP code (401, 402, ...) makes every request answer with it.
package unnamed

import java.io.Closeable
import java.io.File
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.HttpUrl
import okio.Buffer

class ContentServer(val folder: File, token: String) : Closeable {
    val server = MockWebServer()
    val socket = DeviceSocket(token)

    fun start(port: Int = 0): HttpUrl {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = respond(request)
        }
        server.start(port)
        return server.url("/")
    }

    fun respond(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        if (path.startsWith("/ws/device")) return socket.respond(request, server.url("/").toString().removeSuffix("/"))
        File(folder, "status").takeIf { it.isFile }?.let { return MockResponse.Builder().code(it.readText().trim().toInt()).build() }
        val file = File(folder, path.removePrefix("/"))
        if (!file.isFile || file.name == "status") return MockResponse.Builder().code(404).build()
        val bytes = file.readBytes()
        val tag = "\"${fileSha256(file)}\""
        val range = request.headers["Range"]?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull()
        val ifRange = request.headers["If-Range"]
        if (range == null || (ifRange != null && ifRange != tag)) {
            return MockResponse.Builder().setHeader("ETag", tag).body(Buffer().write(bytes)).build()
        }
        if (range >= bytes.size) {
            return MockResponse.Builder().code(416).setHeader("Content-Range", "bytes */${bytes.size}").build()
        }
        return MockResponse.Builder().code(206).setHeader("ETag", tag)
            .setHeader("Content-Range", "bytes $range-${bytes.size - 1}/${bytes.size}")
            .body(Buffer().write(bytes, range.toInt(), bytes.size - range.toInt())).build()
    }

    override fun close() = server.close()
}
