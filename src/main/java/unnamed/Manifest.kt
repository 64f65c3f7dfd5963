/*
 * The manifest model decoded from JSON, plus helpers for downloads: requests resolved against the
 * server, a room check against the cache and disk limits, SHA-256 verification of cached files,
 * and a task that cancels an HTTP call when its coroutine ends. Fields missing from an entry take
 * the defaults shown, and JsonFormat ignores unknown keys.
 */
package unnamed

import java.io.File
import java.io.OutputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** One image or video of a manifest, stored in the disk cache under its SHA-256. */
@Serializable
class FrameRequest(
    val url: String,
    val size: Long,
    val sha256: String,
    val type: String = "image",
    @SerialName("duration") val delaySeconds: Double = 10.0,
    val effect: String = "fade",
    val effectOptions: Map<String, Double> = emptyMap(),
    val cancelled: Boolean = false,
) {
    fun isVideo() = type == "video"

    fun isCancelled() = cancelled

    // Seconds the entering and leaving transitions take; "none" takes none.
    fun effectDuration(effect: String, options: Map<String, Double>): Double =
        if (effect == "none") 0.0 else options["duration"] ?: 0.5
}

@Serializable
class ManifestPayload(val version: String, val entries: List<FrameRequest>)

/** A decoded manifest; [raw] is the text it came from, kept in the cache's index. */
class ResourceItem(val raw: String, val payload: ManifestPayload, val key: String) {
    /**
     * Key "abc" and version "7" give "abc/7".
     */
    fun id() = "$key/${payload.version}"
}

/**
 * Throws a SerializationException when version or entries is missing, or when an entry lacks url,
 * size or sha256.
 */
fun decodeManifest(text: String, key: String) =
    ResourceItem(text, JsonFormat.json.decodeFromString(ManifestPayload.serializer(), text), key)

@Serializable
data class IndexState(val current: String? = null, val previous: String? = null, val pending: String? = null)

object JsonFormat {
    val json = Json { ignoreUnknownKeys = true }
}

data class DecodeResult(val length: Long, val lastModified: Long)

/** Called for each cached file once its size and hash are verified. */
fun interface EntryHandler {
    suspend fun handle(entry: FrameRequest, file: File)
}

/** Writes an entry into the given file, resuming what is already there. */
fun interface SyncTask {
    suspend fun handle(entry: FrameRequest, partFile: File)
}

/** Room for [bytesNeeded] more bytes: within the cache's maxSize and leaving [reserve] bytes free on the disk. */
class SpaceCheck(val bytesNeeded: () -> Long, val cache: DiskCache, val reserve: Long) {
    fun hasRoom(): Boolean {
        val needed = bytesNeeded()
        // Counts only the files directly in the directory, leaving out both index files. If the
        // directory is missing, listFiles returns null and the count is 0.
        val used = cache.directory.listFiles()?.filter { it != cache.indexFile && it != cache.backupIndexFile }?.sumOf { it.length() } ?: 0L
        // Both limits must hold. With maxSize 100, 90 bytes used and 15 needed, the total of 105
        // exceeds 100, so there is no room however much disk is free.
        return used + needed <= cache.maxSize && cache.directory.usableSpace - needed >= reserve
    }
}

/** A mutex; as an observer handle it also drops channels and is disposed. */
open class JobHandle : Mutex by Mutex() {
    /**
     * Both hooks do nothing here; ObserverHandle overrides them.
     */
    open fun unregister(channel: Channel<Unit>) {}

    open fun dispose() {}
}

fun fileSha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // The whole file is read through the digest, and the copied bytes are thrown away.
    DigestInputStream(file.inputStream(), digest).use { it.copyTo(OutputStream.nullOutputStream()) }
    // Two lowercase hex digits per byte, 64 characters in all.
    return digest.digest().joinToString("") { "%02x".format(it) }
}

class RequestFactory(val server: HttpUrl) {
    // Entry URLs are resolved against the server; the variant names the app to it.
    fun newRequestBuilder(url: String, variant: String): Request.Builder =
        Request.Builder().url(server.resolve(url) ?: throw ServerException("DOWNLOAD")).header("User-Agent", variant)
}

class DownloadOptions(val variant: String = "TVMedia/1.0")

class DownloadConfig(val requestFactory: RequestFactory, val client: OkHttpClient, val options: DownloadOptions = DownloadOptions())

/** Runs beside a download and cancels its call when the download ends or is cancelled. */
class TransferTask(private val call: Call) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Never returns normally, so the finally runs only on cancellation, which includes the
            // end of the download's scope.
            awaitCancellation()
        } finally {
            call.cancel()
        }
    }
}

/**
 * The message reads, for example, "HTTP 404 from manifest".
 */
class HttpException(val code: Int, val endpoint: String) : Exception("HTTP $code from $endpoint")

class ServerException(val code: String) : Exception(code)
