/*
 * Runs a float animation in fixed 16 ms steps. The target and the current value are exposed as
 * FrameState lambdas that read the fields on every call, so a reader always sees the latest value.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/** A value read when it is needed. */
fun interface FrameState {
    fun getValue(): Any?
}

/** How long an animation to a new target takes; a null spec jumps to the target. */
class AnimationSpec(@JvmField val durationMillis: Long)

/**
 * An animated value: [targetState] holds its target, [current].state its current value. A new animation stops the one
 * running and starts from where that one left the value.
 */
class FrameTicker(initial: Float) {
    private var value = initial
    private var target = initial
    private var running: Job? = null

    @JvmField val targetState = FrameState { target }
    @JvmField val current = Current()

    inner class Current {
        @JvmField val state = FrameState { value }
    }

    private suspend fun animateTo(to: Float, spec: AnimationSpec?) = coroutineScope {
        running?.cancel()
        // The job recorded here is the job of this call's own scope, so the next call cancels
        // exactly this animation.
        running = coroutineContext[Job]
        target = to
        val from = value
        // This is integer division. A 100 ms spec gives 6 frames of 16 ms, and the last step lands
        // at 96 ms. A null spec, or one shorter than 16 ms, gives 0 frames, and the loop is
        // skipped.
        val frames = (spec?.durationMillis ?: 0L) / FRAME_MILLIS
        for (frame in 1..frames) {
            delay(FRAME_MILLIS)
            // At frame 3 of 6, going from 0 to 1, value becomes 0.5.
            value = from + (to - from) * frame / frames
        }
        // Sets the exact target after the loop, which covers the zero-frame case and any rounding
        // in the last step.
        value = to
    }

    companion object {
        const val FRAME_MILLIS = 16L

        /** Animates [ticker] to [target]; returns COROUTINE_SUSPENDED when it resumes [cont] later. */
        fun animate(ticker: FrameTicker, target: Any?, spec: AnimationSpec?, cont: Continuation<Any?>): Any? =
            suspend { ticker.animateTo((target as Number).toFloat(), spec) }.startCoroutineUninterceptedOrReturn(cont)
    }
}
