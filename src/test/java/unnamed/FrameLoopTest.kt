/*
 * Tests two coroutine helpers. runFrameLoop reads targets from a channel, animates the ticker
 * toward the newest one and calls the frame callback once it lands. awaitLifecycle runs a block
 * each time the owner reaches a state and cancels the block when the owner falls below that state.
 * The test class is its own LifecycleOwner so the registry can be driven directly by handling
 * events.
 */
package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test

class FrameLoopTest : LifecycleOwner {
    // The registry holds its owner weakly: the test itself stays alive while it runs.
    private val registry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = registry

    @Test
    fun onlyTheNewestWaitingTargetIsAnimatedTo() = runBlocking {
        withTimeout(5000) {
            val ticker = FrameTicker(0f)
            val seen = mutableListOf<Any?>()
            val targets = Channel<Any>(Channel.UNLIMITED)
            val loop = launch { runFrameLoop(targets, ticker, FrameState { AnimationSpec(64) }, FrameState { { value: Any? -> seen += value } }) }
            // Sends on an unlimited channel never suspend, so all three targets are queued before
            // the loop first runs; 1 and 2 are skipped and only 3 reaches seen.
            listOf(1f, 2f, 3f).forEach { targets.send(it) }
            while (seen.isEmpty()) delay(10)
            // The same target again animates nothing and calls nothing.
            targets.send(3f)
            targets.close()
            loop.join()
            assertEquals(listOf<Any?>(3f), seen)
            assertEquals(3f, ticker.current.state.getValue())
        }
    }

    @Test
    fun blockRunsWhileTheOwnerIsInTheState() = runBlocking {
        registry.currentState = Lifecycle.State.CREATED
        val log = mutableListOf<String>()
        val block = LifecycleBlock {
            try {
                log += "run"
                awaitCancellation()
            } finally {
                log += "cancel"
            }
        }
        val waiting = launch { awaitLifecycle(registry, Lifecycle.State.STARTED, this, block) }
        for (event in listOf(Lifecycle.Event.ON_START, Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_START)) {
            // yield lets the waiting coroutine react to the last event before the next one is
            // handled, so each start and stop is seen in order.
            yield()
            registry.handleLifecycleEvent(event)
        }
        yield()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        waiting.join()
        assertEquals(listOf("run", "cancel", "run", "cancel"), log)
        // A destroyed owner returns at once.
        awaitLifecycle(registry, Lifecycle.State.STARTED, this, block)
        assertEquals(4, log.size)
    }
}
