/*
 * StateStore keeps the SessionState flow, starts sync and the device socket together, caches the
 * player settings that arrive with a manifest, and signs out by clearing the cache, the identity
 * and the state. ResourceHolder fetches the manifest. log writes one JSON line per event.
 * Repository keeps the identity in preferences.
 */
package unnamed

import android.content.SharedPreferences
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.coroutines.executeAsync

enum class Status { SYNCHRONIZING, READY, OFFLINE, ERROR }

data class SessionState(
    val status: Status = Status.SYNCHRONIZING,
    val item: ResourceItem? = null,
    val showStatus: Boolean = false,
    val errorCode: String = "",
    val identity: Identity? = null,
)

data class Identity(val appInstanceId: String, val deviceId: Long = 0L)

/** Device ids are written as hexadecimal text. */
object IdCodec {
    class DecodedId(private val value: Long) {
        fun numericValue() = value
    }

    /**
     * Parses base 16, so "1f" gives 31; an empty or non-hex string throws NumberFormatException.
     */
    fun decode(text: String) = DecodedId(text.toLong(16))
}

/** Stored data that outlives the app: the identity, in its own preferences file. */
class Repository(private val prefs: SharedPreferences) {
    /**
     * Missing keys give an empty id and device id 0.
     */
    fun load() = Identity(prefs.getString("appInstanceId", "")!!, prefs.getLong("deviceId", 0L))

    fun save(identity: Identity) {
        // commit writes synchronously, so the identity is on disk when save returns.
        prefs.edit().putString("appInstanceId", identity.appInstanceId).putLong("deviceId", identity.deviceId).commit()
    }

    fun clearAll() {
        prefs.edit().clear().commit()
    }
}

/** Where the content and socket server is, and the device's socket token. */
class Settings(val server: HttpUrl, val token: String)

/** Bytes of the disk that downloads leave free. */
class TimeSource(val timeoutMillis: Long)

fun log(event: String, vararg fields: Pair<String, Any?>) {
    Log.i("TVMedia", buildJsonObject {
        put("event", event)
        // Numbers stay JSON numbers, other values become strings, and nulls are left out: log("x",
        // "count" to 2, "code" to null) writes {"event":"x","count":2}.
        for ((name, value) in fields) if (value is Number) put(name, value) else if (value != null) put(name, value.toString())
    }.toString())
}

open class EventBus {
    open fun emit(name: String, item: ResourceItem?, code: String? = null) = log(name, "item" to item?.id(), "code" to code)
}

class SessionContext {
    fun reportProgress(progress: FrameRequest) = log("entry.ready", "sha256" to progress.sha256, "size" to progress.size)
}

/** Fetches the manifest, and with it the player settings, from the content server. */
class ResourceHolder(val downloadConfig: DownloadConfig, val key: String) {
    suspend fun fetchPlayerSettings(settings: Settings): Pair<ResourceItem, JsonObject> {
        val request = Request.Builder().url(settings.server.resolve("manifest.json")!!).build()
        // executeAsync suspends without blocking a thread, and use closes the response even when
        // the status check throws.
        val text = downloadConfig.client.newCall(request).executeAsync().use {
            if (!it.isSuccessful) throw HttpException(it.code, "manifest")
            it.body.string()
        }
        // The same text is parsed twice: once into the typed manifest, and once as the raw object
        // kept as player settings. A body that is not a JSON object throws.
        return decodeManifest(text, key) to JsonFormat.json.parseToJsonElement(text).jsonObject
    }
}

class Signal {
    /**
     * Conflated, so signals raised before anyone reads them collapse into one.
     */
    val channel = Channel<Unit>(Channel.CONFLATED)

    fun signal(value: Unit) {
        channel.trySend(value)
    }
}

/** Holds the app's state and the parts that sync, play and reset work on. */
class StateStore(
    val scope: CoroutineScope,
    val repository: Repository,
    val cache: DiskCache,
    val resourceHolder: ResourceHolder,
    val settings: Settings,
    val cacheFile: File,
    val timeSource: TimeSource,
    val eventBus: EventBus,
    val sessionContext: SessionContext,
    val connector: WebSocketConnector?,
) {
    /**
     * Conflated, so any number of requests made before the reader takes one collapse to a single
     * pending signal.
     */
    val source = Channel<Unit>(Channel.CONFLATED)
    val mutex = Mutex()
    val resetMutex = Mutex()
    val dataMutex = Mutex()
    val playbackLock = Mutex()
    val state = MutableStateFlow(SessionState())
    val errorSignal = Signal()
    var hasContent = false
    var backgroundJob: Job? = null
    var playbackJob: Job? = null
    var autoStartJob = true
    var cachedConfig: JsonObject? = null
    var cachedProfile: Any? = null
    var cachedSession: Any? = null

    /**
     * Returns when both sync and the socket end. If one of them fails, coroutineScope cancels the
     * other and rethrows.
     */
    suspend fun runBackgroundJob() = coroutineScope {
        launch { syncCoroutine(this@StateStore, resourceHolder, settings, cache, cacheFile, timeSource, eventBus, sessionContext) }
        connector?.let { launch { it.runWebSocket() } }
    }

    // Keeps the player settings that came with the manifest, on disk and in memory.
    fun applyVersion(payload: JsonObject, diskCache: DiskCache, cacheFile: File) {
        // JsonObject compares by content, so an unchanged settings object skips the disk write.
        if (payload == cachedConfig) return
        cacheFile.writeText(payload.toString())
        cachedConfig = payload
    }

    // Reads the player settings kept by the last sync, before the first fetch.
    fun decode(resourceHolder: ResourceHolder, settings: Settings) {
        // A missing or unreadable file leaves the settings null instead of throwing, and settings
        // already in memory are kept.
        if (cachedConfig == null) cachedConfig = runCatching { JsonFormat.json.parseToJsonElement(cacheFile.readText()).jsonObject }.getOrNull()
    }

    // A playback error asks for a new sync.
    suspend fun collectResults() {
        // Runs until the error channel is closed, forwarding each signal to source.
        for (signal in errorSignal.channel) source.send(signal)
    }

    suspend fun observe() {
        // Logs only when the status or the code changes; an empty code is logged as absent.
        state.map { it.status to it.errorCode }.distinctUntilChanged().collect { (status, code) ->
            log("state", "status" to status, "code" to code.ifEmpty { null })
        }
    }

    suspend fun signOut(diskCache: DiskCache) {
        // The cache and the stored identity are cleared before the state shows the UNAUTHORIZED
        // error.
        diskCache.clearAll()
        repository.clearAll()
        state.value = SessionState(status = Status.ERROR, showStatus = true, errorCode = "UNAUTHORIZED")
        log("signed.out")
    }

    fun finishSync(resourceHolder: ResourceHolder, settings: Settings, eventBus: EventBus) {
        eventBus.emit("sync.finished", state.value.item, state.value.errorCode.ifEmpty { null })
    }
}
