/*
 * Tests PlaybackRecoveryCoroutine in two forms. Built with a store and an item id, it reacts to a
 * player error on the playing item: it rolls the cache back, sets an ERROR state, emits
 * player.error and signals errorSignal. With no playback job or a different id it does nothing.
 * Built with a ValueSource, it forwards the first value and later changed values to a collector,
 * and removes its watcher when cancelled.
 */
package unnamed

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PlaybackRecoveryTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Promotes two versions so a rollback has dev/1 to fall back to, and sets a playback job so
     * that dev/2 counts as playing.
     */
    private suspend fun playing(events: EventBus): Pair<StateStore, ResourceItem> {
        val store = newStore(tmp.newFolder(), events = events)
        promote(store.cache, tmp.newFolder(), "1", mapOf("a" to ByteArray(10) { 1 }))
        val item = promote(store.cache, tmp.newFolder(), "2", mapOf("b" to ByteArray(10) { 2 }))
        store.state.value = SessionState(Status.READY, item)
        store.playbackJob = Job()
        return store to item
    }

    private fun state(store: StateStore) = store.state.value.run { listOf(status, item?.id(), errorCode) }

    @Test
    fun playerErrorRollsBackAndSignals() = runBlocking {
        val events = RecordingEvents()
        val (store, item) = playing(events)
        PlaybackRecoveryCoroutine(1, store, item.id()).invoke(null)
        assertEquals(listOf("player.error:PLAYBACK"), events.names)
        assertEquals(listOf(Status.ERROR, "dev/1", "PLAYBACK"), state(store))
        assertTrue(store.errorSignal.channel.tryReceive().isSuccess)
        assertTrue(ShadowLog.getLogsForTag("TVMedia").any { it.msg == """{"event":"playback.failed","code":"PLAYBACK"}""" })
    }

    @Test
    fun otherErrorsChangeNothingAndAFailedReportGivesStorage() = runBlocking {
        val (store, item) = playing(RecordingEvents())
        PlaybackRecoveryCoroutine(1, store, "dev/other").invoke(null)
        store.playbackJob = null
        PlaybackRecoveryCoroutine(1, store, item.id()).invoke(null)
        // The empty error code and the unchanged item show that neither call touched the state.
        assertEquals(listOf(Status.READY, "dev/2", ""), state(store))
        assertTrue(store.errorSignal.channel.tryReceive().isFailure)

        val (failing, failingItem) = playing(object : EventBus() {
            override fun emit(name: String, item: ResourceItem?, code: String?) = throw IllegalStateException("no log")
        })
        PlaybackRecoveryCoroutine(1, failing, failingItem.id()).invoke(null)
        // When emitting the event throws, the state ends with no item and STORAGE instead of
        // PLAYBACK, yet the error signal is still sent.
        assertEquals(listOf(Status.ERROR, null, "STORAGE"), state(failing))
        assertTrue(failing.errorSignal.channel.tryReceive().isSuccess)
    }

    @Test
    fun watchDeliversFirstAndChangedValuesThenReleases() = runBlocking {
        val source = ValueSource("a")
        val delivered = Channel<Any?>(Channel.UNLIMITED)
        val watch = launch { PlaybackRecoveryCoroutine(source).invoke(ValueCollector { delivered.send(it) }) }
        suspend fun next() = withTimeout(5_000) { delivered.receive() }
        assertEquals("a", next())
        // Setting the same value again delivers nothing, so the next receive sees b.
        source.value = "a"
        source.value = "b"
        assertEquals("b", next())
        watch.cancel()
        watch.join()
        assertTrue(delivered.tryReceive().isFailure)
        assertTrue(source.watchers.isEmpty())
    }
}
