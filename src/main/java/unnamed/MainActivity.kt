/*
 * onCreate wires the sync store, the device socket connector and the preview view together. While
 * the activity is started, play collects the store's current item and shows its entries one after
 * another through PlayerSnapshotTransition, looping over the list until the item changes. A failed
 * frame or a player error calls recover, which asks for recovery of the item being played.
 */
package unnamed

import android.os.Bundle
import androidx.core.app.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import coil3.ImageLoader
import coil3.imageDecoderEnabled
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/**
 * Builds the app's parts from the "settings" preferences (server, token, appInstanceId, force),
 * resets the identity, which starts sync and the device socket, and plays the synced item while started.
 */
class MainActivity : ComponentActivity() {
    val ui = MainScope()
    lateinit var store: StateStore
    lateinit var view: MediaPreviewView
    val tracker = ProgressTracker()
    /**
     * The item that play is showing, which recover reads; it is null until the first item arrives.
     */
    var playing: ResourceItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        // The defaults make getString non-null, so the !! holds unless a null string was stored.
        // toHttpUrl throws for a malformed server address.
        val settings = Settings(prefs.getString("server", "http://localhost:8080/")!!.toHttpUrl(), prefs.getString("token", "")!!)
        val appInstanceId = prefs.getString("appInstanceId", "")!!
        val client = OkHttpClient()
        val sessionContext = SessionContext()
        // Sync reports each downloaded entry; a verified file needs nothing more here.
        val cache = DiskCache(File(filesDir, "cache"), appInstanceId, EntryHandler { _, _ -> })
        val connector = WebSocketConnector(PlaybackSession(settings.server, client, settings.token), MediaRecord(0, false), ConnectionState(), ResultChannel())
        // The sync IO scope runs under a SupervisorJob, so one failed child does not cancel its
        // siblings. 16 shl 20 is 16,777,216.
        store = StateStore(
            CoroutineScope(SupervisorJob() + Dispatchers.IO), Repository(getSharedPreferences("data", MODE_PRIVATE)), cache,
            ResourceHolder(DownloadConfig(RequestFactory(settings.server), client), appInstanceId), settings,
            File(filesDir, "player-settings.json"), TimeSource(16L shl 20), EventBus(), sessionContext, connector,
        )
        // Frames decode through BitmapFactory on every API level, as they do under Robolectric's legacy graphics.
        view = MediaPreviewView(this, ImageLoader.Builder(this).imageDecoderEnabled(false).build())
        setContentView(view)
        // recover suspends, so the listener launches it in ui and returns at once.
        view.player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                ui.launch { recover() }
            }
        })
        store.scope.launch {
            IdentityResetTask(store, Identity(appInstanceId), prefs.getBoolean("force", false))(store.scope)
            // Sent only after the identity reset finishes. The conflated channel keeps at most one
            // pending signal.
            store.source.send(Unit)
        }
        ui.launch { awaitLifecycle(lifecycle, Lifecycle.State.STARTED, ui, LifecycleBlock { play() }) }
    }

    // Shows the entries of the current item in turn, starting again whenever the item changes.
    suspend fun play() = coroutineScope {
        // Published so the store can reach the running play coroutine; finally clears it when play
        // ends.
        store.playbackJob = coroutineContext.job
        try {
            // collectLatest cancels the entry loop of the old item when a new one arrives.
            // distinctUntilChanged stops the same item from restarting it.
            store.state.map { it.item }.distinctUntilChanged().collectLatest { item ->
                playing = item
                // The entries repeat until the item changes. A null item or an empty list leaves
                // nothing to show until the next item arrives.
                while (item != null && item.payload.entries.isNotEmpty()) for (entry in item.payload.entries) {
                    try {
                        PlayerSnapshotTransition(view, entry, File(store.cache.directory, entry.sha256), false, tracker).show(this)
                    } catch (e: TimeoutCancellationException) {
                        recover()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // The exception's message is logged as the code; a null message is left
                        // out of the log line.
                        log("frame.failed", "code" to e.message)
                        recover()
                    }
                }
            }
        } finally {
            store.playbackJob = null
        }
    }

    suspend fun recover() {
        playing?.let { PlaybackRecoveryCoroutine(1, store, it.id()).invoke(null) }
    }

    override fun onDestroy() {
        // Cancels the background and UI coroutines first, then releases the player they were
        // using.
        store.scope.cancel()
        ui.cancel()
        view.player.release()
        super.onDestroy()
    }
}
