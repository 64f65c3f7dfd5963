/*
 * Coroutine blocks that carry one frame on a MediaPreviewView: one prepares its video, one fades
 * out and removes the view it replaces, and one holds the new view until it is cancelled. A small
 * counter logs the frames shown. VideoPlayer is an ExoPlayer built from the builder's context when
 * it is constructed, and every player call passes straight through to it.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/** Settings for one [VideoPlayer]; a builder builds once. */
class VideoPlayerBuilder(@JvmField val context: Context) {
    @JvmField
    var buildCalled = false
}

class VideoPlayer(builder: VideoPlayerBuilder) : ExoPlayer by ExoPlayer.Builder(builder.context).build()

fun interface BusyListener {
    fun setBusy(busy: Boolean)
}

/** Loads the file into the view's player, waits until it is ready, then starts it; a player error is thrown. */
class PreparePlayerTask(
    private val view: MediaPreviewView,
    frame: FrameRequest,
    private val file: File
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val player = view.player
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
        player.prepare()
        var listener: Player.Listener? = null
        try {
            // A player that is already ready sends no further READY change, so only a player that
            // is not yet ready is waited on.
            if (player.playbackState != Player.STATE_READY) {
                suspendCancellableCoroutine { continuation ->
                    listener = object : Player.Listener {
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            if (playbackState == Player.STATE_READY && continuation.isActive) {
                                continuation.resume(Unit)
                            }
                        }

                        // A load error resumes the wait with the exception, so invoke throws it
                        // and play is never reached.
                        override fun onPlayerError(error: PlaybackException) {
                            if (continuation.isActive) {
                                continuation.resumeWithException(error)
                            }
                        }
                    }
                    player.addListener(listener!!)
                }
            }
        } finally {
            // Removed whether the wait ended by readiness, by an error or by cancellation.
            listener?.let { player.removeListener(it) }
        }
        player.play()
    }
}

/** Plays the leaving fade of the previous view, then removes it from the content frame. */
class PreviousViewTask(
    private val seconds: Double,
    private val view: MediaPreviewView,
    private val previous: View?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (previous == null) {
            return
        }
        view.playTransition(previous, "fade", seconds, false)
        // The old view is removed only after the transition time has passed, so it stays visible
        // while it fades; 0.5 seconds gives a 500 ms delay.
        delay((seconds * 1000.0).toLong())
        view.contentFrame.removeView(previous)
    }
}

/**
 * Keeps the view busy while [current] shows [frame]; show() cancels it when the frame's time is over.
 * [animate], as in show(), only means the frame replaced the old one without a transition.
 */
class CurrentViewTask(
    animate: Boolean,
    frame: FrameRequest,
    private val view: MediaPreviewView,
    current: View
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Never returns normally; the task ends only through the cancellation that
        // awaitCancellation throws.
        view.busyListener.setBusy(true)
        awaitCancellation()
    }
}

/** Counts the frames shown and logs each. */
class ProgressTracker {
    private var shown = 0

    fun notifyShown() {
        // The first frame logs count 1, and the count keeps running across items for as long as
        // the tracker lives.
        shown++
        log("frame.shown", "count" to shown)
    }
}
