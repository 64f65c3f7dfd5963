/*
 * Turns one view's touch events into presses. detectPressGestures reads the events in order.
 * PressScope carries the outcome of the current press to whoever awaits it. PressState collects
 * the reports for each element in an unbounded channel, so senders never suspend.
 */
package unnamed

import android.view.MotionEvent
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

class PointerPosition(@JvmField val x: Float, @JvmField val y: Float)

/** The touch events of one view, as its onTouchEvent passes them on. */
class GestureInputScope(@JvmField val events: ReceiveChannel<MotionEvent>)

fun interface GestureCallback {
    fun onTap(position: PointerPosition)
}

/** The outcome of the current press: true once released, false once cancelled or replaced by a new press. */
class PressScope {
    private var outcome = CompletableDeferred<Boolean>()

    /**
     * Completing the old deferred first wakes any waiter on the previous press with false. If that
     * press was already released or cancelled, complete does nothing.
     */
    fun reset() {
        outcome.complete(false)
        outcome = CompletableDeferred()
    }

    /**
     * complete takes effect only once, so until the next reset a cancel after a release is
     * ignored, and so is a release after a cancel.
     */
    fun release() = outcome.complete(true)

    fun cancel() = outcome.complete(false)

    /**
     * Awaits the deferred that is current when called, so a later reset still ends this wait, with
     * false.
     */
    suspend fun awaitRelease() = outcome.await()
}

/**
 * Runs [onPress] in [scope] for each press (it runs up to its first suspension before the next event is read), ends
 * the press on release or cancel, and calls [callback] for each release. Returns when the events end.
 */
suspend fun detectPressGestures(
    inputScope: GestureInputScope,
    scope: CoroutineScope,
    pressScope: PressScope,
    onPress: suspend (PressScope, PointerPosition) -> Unit,
    callback: GestureCallback,
) {
    for (event in inputScope.events) {
        val position = PointerPosition(event.x, event.y)
        // Moves and all other actions are ignored. The loop ends when the event channel is closed.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pressScope.reset()
                // UNDISPATCHED lets onPress reach awaitRelease on the new deferred before the next
                // event, such as ACTION_UP, is read.
                scope.launch(start = CoroutineStart.UNDISPATCHED) { onPress(pressScope, position) }
            }
            MotionEvent.ACTION_UP -> {
                pressScope.release()
                callback.onTap(position)
            }
            MotionEvent.ACTION_CANCEL -> pressScope.cancel()
        }
    }
}

/** The reports of presses on one element, in order: a PointerPosition for a press, then true (released) or false (cancelled). */
class PressState {
    @JvmField val reports = Channel<Any>(Channel.UNLIMITED)
}

/** Reports a press at [position]. */
class OffsetBlock(private val state: PressState, private val position: PointerPosition, completion: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = state.reports.send(position)
}
