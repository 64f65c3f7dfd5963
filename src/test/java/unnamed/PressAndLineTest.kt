/*
 * Covers two small pieces. The press test feeds MotionEvents through a channel into
 * PressGestureBlock and reads what PressHandlerBlock reports into PressState. Down reports a
 * PointerPosition, then up reports true and cancel reports false, and only the up fires the tap
 * callback. The line test checks that LineOffsetCache measures through the layout, serves its
 * cached value only for the stored key, and folds values through a FloatHandler.
 */
package unnamed

import android.text.StaticLayout
import android.text.TextPaint
import android.view.MotionEvent
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PressAndLineTest {
    /**
     * MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState; only action and x
     * matter here.
     */
    private fun event(action: Int, x: Float) = MotionEvent.obtain(0, 0, action, x, 1f, 0)

    @Test
    fun pressReportsPositionThenReleaseOrCancel() = runBlocking {
        val events = Channel<MotionEvent>(Channel.UNLIMITED)
        val state = PressState()
        val taps = mutableListOf<Float>()
        val gestures = launch {
            PressGestureBlock(this, PressScope(), PressHandlerBlock(this, state), GestureCallback { taps += it.x })(GestureInputScope(events))
        }
        events.send(event(MotionEvent.ACTION_DOWN, 3f))
        events.send(event(MotionEvent.ACTION_UP, 3f))
        assertEquals(3f, (state.reports.receive() as PointerPosition).x)
        assertEquals(true, state.reports.receive())
        events.send(event(MotionEvent.ACTION_DOWN, 5f))
        events.send(event(MotionEvent.ACTION_CANCEL, 5f))
        assertEquals(5f, (state.reports.receive() as PointerPosition).x)
        assertEquals(false, state.reports.receive())
        assertEquals(listOf(3f), taps)
        events.close()
        gestures.join()
    }

    @Test
    fun lineOffsetCacheServesOnlyTheStoredKey() = runBlocking {
        val layout = StaticLayout.Builder.obtain("ab cd", 0, 5, TextPaint(), 1000).build()
        val cache = LineOffsetCache(LineSource(layout))
        assertEquals(layout.getPrimaryHorizontal(1), cache.lineOffset(1, false, true, true))
        cache.cachedValue = 42f
        assertEquals(42f, cache.lineOffset(1, false, false, true))
        // Measured but not stored: the stored key still serves its value.
        assertEquals(layout.getSecondaryHorizontal(2), cache.lineOffset(2, true, false, false))
        assertEquals(42f, cache.lineOffset(1, false, false, true))

        val sum = LineOffsetCache(7, object : FloatHandler {
            override suspend fun handle(f: Float) = f * 2
        })
        sum.accumulate(1f)
        sum.accumulate(2f)
        // Each accumulated value passes through handle, which doubles it: 1 gives 2 and 2 gives 4,
        // and together they make 6.
        assertEquals(6f, sum.cachedValue)
    }
}
