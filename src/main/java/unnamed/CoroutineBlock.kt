/*
 * Both constructors drop the continuation. The first fixes the label at 0, and the second fixes
 * released at false, so only a press report carries a real flag. Any label other than 0 is taken
 * as the wait for the video to end.
 */
package unnamed

import androidx.media3.common.Player
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

/** Label 0 reports a press's release or cancel into a PressState; label 5 waits until a MediaPreviewView's video ends. */
class CoroutineBlock private constructor(private val target: Any?, private val released: Boolean, private val label: Int) :
    suspend (CoroutineScope) -> Unit {
    constructor(pressState: PressState, released: Boolean, completion: Continuation<*>?) : this(pressState, released, 0)

    constructor(target: Any?, completion: Continuation<*>?, label: Int) : this(target, false, label)

    override suspend fun invoke(scope: CoroutineScope) {
        if (label == 0) return (target as PressState).reports.send(released)
        val player = (target as MediaPreviewView).player
        // A player already at the end sends no further state change, so waiting here would never
        // finish.
        if (player.playbackState == Player.STATE_ENDED) return
        var listener: Player.Listener? = null
        try {
            suspendCancellableCoroutine { cont ->
                listener = object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        // isActive keeps a repeated ENDED report from resuming twice, which would
                        // throw.
                        if (state == Player.STATE_ENDED && cont.isActive) cont.resume(Unit)
                    }
                }.also(player::addListener)
            }
        } finally {
            // Runs on resume and on cancellation alike, so the listener is dropped however the
            // wait ends.
            listener?.let(player::removeListener)
        }
    }
}
