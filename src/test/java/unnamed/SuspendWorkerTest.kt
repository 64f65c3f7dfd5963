/*
 * Drives SuspendWorker, whose constructor arguments mean different things depending on the
 * trailing label, by calling invoke through run. Each labelled block in the first test checks one
 * behaviour with its own inputs. The other tests cover label 5, which fetches an entry into a
 * DiskCache and absorbs I/O failures, and label 8, which runs database work and releases its key
 * whether the work succeeds or fails.
 */
package unnamed

import android.graphics.Rect
import android.view.View
import java.io.File
import java.io.IOException
import java.util.function.Consumer
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SuspendWorkerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * suspendCoroutineUninterceptedOrReturn hands the caller's continuation to invoke and returns
     * its result directly unless invoke suspends, so each worker runs as a plain suspending call.
     */
    private suspend fun SuspendWorker.run(value: Any?): Any? = suspendCoroutineUninterceptedOrReturn { invoke(value, it) }

    @Test
    fun eachLabelRunsToItsEnd() = runBlocking {
        // 0: each event reaches the callback; the child returning at all is an error.
        val seen = mutableListOf<Any?>()
        // Capacity 2 lets both events be queued with trySend before the channel is closed, so the
        // worker sees exactly two events and then the end.
        val events = Channel<Any?>(2).apply { trySend(1); trySend(2); close() }
        val error = runCatching { SuspendWorker({ event: Any? -> seen += event }, null, null, null, 0).run(EventSource(events)) }.exceptionOrNull()
        assertTrue(error is IllegalStateException)
        assertEquals(listOf<Any?>(1, 2), seen)

        // 2: the capture is clipped to the view and handed on as a Rect.
        val view = View(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 100, 50) }
        var captured: Any? = null
        SuspendWorker(ScrollCapture(view), null, Rect(10, 20, 200, 40), Consumer<Any?> { captured = it }, null, 2).run(null)
        // The requested Rect(10, 20, 200, 40) is cut to the view's 100x50 bounds, so its right
        // edge drops from 200 to 100.
        assertEquals(Rect(10, 20, 100, 40), captured)

        // 3: the held value, then each received one, reach the subscriber until the channel closes.
        seen.clear()
        val values = Channel<Any?>(1)
        launch { values.send("b"); values.close() }
        SuspendWorker(Ref.ObjectRef<Any?>().apply { element = ChannelResult.Value("a") }, ChannelHolder(values), null).run({ value: Any? -> seen += (value as ChannelResult.Value).value })
        assertEquals(listOf<Any?>("a", "b"), seen)

        // 4: start collects into the state, stop leaves it, stop-and-reset sets the initial value.
        val state = MutableStateFlow(0f)
        val sharing = SuspendWorker(flowOf(1f, 2f), state, 5f, null, 4)
        sharing.run(SharingCommand.START)
        sharing.run(SharingCommand.STOP)
        assertEquals(2f, state.value)
        sharing.run(SharingCommand.STOP_AND_RESET_REPLAY_CACHE)
        assertEquals(5f, state.value)

        // 6: the blocking work runs on the IO dispatcher.
        var thread = ""
        SuspendWorker(BlockingWork { input, _ -> thread = "${Thread.currentThread().name} $input" }, "x", null, null, 6).run(this)
        // The Default and IO dispatchers share threads named DefaultDispatcher-worker, so the name
        // prefix shows the work left the runBlocking thread.
        assertTrue(thread, thread.startsWith("DefaultDispatcher") && thread.endsWith(" x"))

        // 7: the work gets the owner's handle and runs holding the owner's lock.
        var locked = false
        SuspendWorker(WorkOwner(), OwnedWork { handle, _ -> locked = handle.owner!!.lock.isLocked }, null, null, 7).run(this)
        assertTrue(locked)
    }

    @Test
    fun entryFetchGoesIntoTheCacheAndSwallowsFailures() = runBlocking {
        val cache = DiskCache(tmp.newFolder(), "k", EntryHandler { _, _ -> })
        val entry = FrameRequest("a.png", 5, "ab")
        // The fetch writes into a file named by the entry's sha256 field, ab, inside the cache
        // directory; yield makes the work suspend once first.
        SuspendWorker(SyncTask { e, file -> yield(); file.writeText(e.url) }, entry, FrameState { cache }, null, 5).run(null)
        assertEquals("a.png", File(cache.directory, "ab").readText())
        // A failure thrown at once and one thrown after suspending must both end without an
        // exception reaching the test.
        SuspendWorker(SyncTask { _, _ -> throw IOException() }, entry, FrameState { cache }, null, 5).run(null)
        SuspendWorker(SyncTask { _, _ -> yield(); throw IOException() }, entry, FrameState { cache }, null, 5).run(null)
        Unit
    }

    @Test
    fun keyIsReleasedOnSuccessAndFailure() = runBlocking {
        // The key is added before running so the test can see the worker remove it.
        val registry = KeyRegistry().apply { heldKeys().add("key") }
        val holder = ScopeHolder()
        var ran = false
        SuspendWorker(Ref.ObjectRef<Any?>().apply { element = holder }, Database(Job(), Dispatchers.Default) { ran = true }, registry, "key", null, 8).run(null)
        assertTrue(ran && registry.heldKeys().isEmpty())
        assertNotNull(holder.scope)
        registry.heldKeys().add("key")
        // A failed database block still releases the key, and its IOException reaches the caller.
        val failed = runCatching { SuspendWorker(Ref.ObjectRef<Any?>(), Database(Job(), Dispatchers.Default) { throw IOException() }, registry, "key", null, 8).run(null) }
        assertTrue(failed.exceptionOrNull() is IOException && registry.heldKeys().isEmpty())
    }
}
