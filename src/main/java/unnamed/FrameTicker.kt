package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

// The names SuspendWorker label 1 uses for these classes.
typealias oa = FrameTicker
typealias mh1 = FrameState

/** A value read when it is needed. */
fun interface FrameState {
    fun getValue(): Any?
}

/** How long an animation to a new target takes; a null spec jumps to the target. */
class ua(@JvmField val durationMillis: Long)

/**
 * An animated value: [e] holds its target, [c].j its current value. A new animation stops the one running and starts
 * from where that one left the value.
 */
class FrameTicker(initial: Float) {
    private var value = initial
    private var target = initial
    private var running: Job? = null

    @JvmField val e = FrameState { target }
    @JvmField val c = Current()

    inner class Current {
        @JvmField val j = FrameState { value }
    }

    private suspend fun animateTo(to: Float, spec: ua?) = coroutineScope {
        running?.cancel()
        running = coroutineContext[Job]
        target = to
        val from = value
        val frames = (spec?.durationMillis ?: 0L) / FRAME_MILLIS
        for (frame in 1..frames) {
            delay(FRAME_MILLIS)
            value = from + (to - from) * frame / frames
        }
        value = to
    }

    companion object {
        const val FRAME_MILLIS = 16L

        /** Animates [ticker] to [target]; returns COROUTINE_SUSPENDED when it resumes [cont] later. */
        fun a(ticker: FrameTicker, target: Any?, spec: ua?, cont: Continuation<Any?>): Any? =
            suspend { ticker.animateTo((target as Number).toFloat(), spec) }.startCoroutineUninterceptedOrReturn(cont)
    }
}
