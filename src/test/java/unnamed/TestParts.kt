/*
 * Test helpers that build the pieces a sync test needs. RecordingEvents keeps every emitted event
 * name, with its code after a colon, before passing the event on to EventBus. newStore assembles a
 * StateStore on an IO scope, with its cache and player settings file under the given folder.
 * writeFolder lays out a content folder with a manifest. promote feeds that folder straight into a
 * DiskCache and returns what checkAndUpdate gives.
 */
package unnamed

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment

class RecordingEvents : EventBus() {
    /**
     * CopyOnWriteArrayList lets a test read the names while other threads are still appending.
     */
    val names = CopyOnWriteArrayList<String>()

    override fun emit(name: String, item: ResourceItem?, code: String?) {
        // An event with a code is kept as name:code, so emit("a", null, "b") records "a:b", while
        // a null code records just "a".
        names += if (code == null) name else "$name:$code"
        super.emit(name, item, code)
    }
}

/** A store built the way MainActivity builds it, without the socket. */
fun newStore(dir: File, server: HttpUrl = "http://localhost:1/".toHttpUrl(), events: EventBus = RecordingEvents()): StateStore {
    val client = OkHttpClient()
    return StateStore(
        CoroutineScope(SupervisorJob() + Dispatchers.IO), Repository(RuntimeEnvironment.getApplication().getSharedPreferences("data", 0)),
        DiskCache(File(dir, "cache"), "dev", EntryHandler { _, _ -> }), ResourceHolder(DownloadConfig(RequestFactory(server), client), "dev"),
        Settings(server, "t"), File(dir, "player-settings.json"), TimeSource(0), events, SessionContext(), null,
    )
}

/** Writes [files] (name to bytes; a name ending in .mp4 is a video) and a manifest of them into [folder]. */
fun writeFolder(folder: File, version: String, files: Map<String, ByteArray>, wrongHash: Boolean = false): List<FrameRequest> {
    val entries = files.map { (name, bytes) ->
        val file = File(folder, name).apply { writeBytes(bytes) }
        // With wrongHash every entry gets a fixed hash of 64 zeros instead of the file's SHA-256;
        // the size and kind still come from the bytes and the name, and a name ending in .mp4
        // becomes "video".
        FrameRequest(name, bytes.size.toLong(), if (wrongHash) "0".repeat(64) else fileSha256(file), if (name.endsWith(".mp4")) "video" else "image", 1.0)
    }
    // The manifest is written after the files and lists the entries in the order of the map.
    File(folder, "manifest.json").writeText(JsonFormat.json.encodeToString(ManifestPayload.serializer(), ManifestPayload(version, entries)))
    return entries
}

suspend fun waitFor(ms: Long = 10_000, condition: () -> Boolean) = withTimeout(ms) {
    // Polls every 20 ms; if condition is still false after ms (10 s by default), withTimeout
    // throws TimeoutCancellationException.
    while (!condition()) delay(20)
}

/** Fetches [files] into [cache] as version [version] and promotes it, as a sync pass does. */
suspend fun promote(cache: DiskCache, folder: File, version: String, files: Map<String, ByteArray>): ResourceItem {
    writeFolder(folder, version, files)
    val item = decodeManifest(File(folder, "manifest.json").readText(), cache.key)
    // This SyncTask takes the place of the network: it copies each entry's file out of the folder
    // by its url, which is the bare file name that writeFolder used.
    cache.download(item, 0, SyncTask { entry, part -> part.writeBytes(File(folder, entry.url).readBytes()) })
    // A null from checkAndUpdate fails the calling test here with a NullPointerException.
    return cache.checkAndUpdate()!!
}
