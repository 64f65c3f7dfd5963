/*
 * Runs syncCoroutine against a ContentServer that serves a temp folder, and records the emitted
 * events. Each pass sends a Unit to store.source and waits for one more sync.finished event, so
 * tests can change the folder between passes and check the state after each. The tests cover a
 * clean sync into the cache, the error code that each server reply or bad file produces, and
 * downloadFile's resume, skip and length checks.
 */
package unnamed

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun CoroutineScope.startSync(store: StateStore) = launch {
        syncCoroutine(store, store.resourceHolder, store.settings, store.cache, store.cacheFile, store.timeSource, store.eventBus, store.sessionContext)
    }

    private suspend fun pass(store: StateStore, events: RecordingEvents) {
        // The count is taken before sending, so a sync.finished left over from an earlier pass is
        // not mistaken for this one.
        val done = events.names.count { it.startsWith("sync.finished") }
        store.source.send(Unit)
        waitFor { events.names.count { it.startsWith("sync.finished") } > done }
    }

    /**
     * Entry files are the 64-character sha256 names; any other file in the directory is ignored.
     */
    private fun entryFiles(store: StateStore) = store.cache.directory.list()!!.filter { it.length == 64 }.toSet()

    @Test
    fun syncsFolderIntoCache() = runBlocking {
        val folder = tmp.newFolder()
        val entries = writeFolder(folder, "1", mapOf("a.png" to ByteArray(3000) { 1 }, "b.png" to ByteArray(2000) { 2 }, "c.mp4" to ByteArray(5000) { 3 }))
        ContentServer(folder, "t").use { server ->
            val events = RecordingEvents()
            val store = newStore(tmp.newFolder(), server.start(), events)
            val job = store.scope.startSync(store)
            pass(store, events)
            assertEquals(Status.READY, store.state.value.status)
            assertEquals("dev/1", store.state.value.item?.id())
            assertEquals(entries.map { it.sha256 }.toSet(), entryFiles(store))
            // The event order shows that the sync completes before the player starts and that
            // sync.finished closes the pass.
            assertEquals(listOf("sync.completed", "player.started", "sync.finished"), events.names)
            job.cancel()
        }
    }

    @Test
    fun failuresSetTheirCodes() = runBlocking {
        val folder = tmp.newFolder()
        // With wrongHash set the first pass fails with HASH and must leave no .part file behind.
        writeFolder(folder, "1", mapOf("a.png" to ByteArray(100) { 1 }), wrongHash = true)
        ContentServer(folder, "t").use { server ->
            val events = RecordingEvents()
            val store = newStore(tmp.newFolder(), server.start(), events)
            val job = store.scope.startSync(store)
            fun state() = store.state.value.run { listOf(status, item?.id(), showStatus, errorCode) }
            pass(store, events)
            assertEquals(listOf(Status.ERROR, null, true, "HASH"), state())
            assertEquals("sync.failed:HASH", events.names[0])
            assertEquals(emptyList<String>(), store.cache.directory.list()!!.filter { it.endsWith(".part") })

            // Rewriting the folder without wrongHash lets the next pass succeed with dev/1.
            writeFolder(folder, "1", mapOf("a.png" to ByteArray(100) { 1 }))
            pass(store, events)
            assertEquals(listOf(Status.READY, "dev/1", true, ""), state())
            // With an item loaded a server error goes offline and keeps the item; network errors stay hidden.
            File(folder, "status").writeText("500")
            pass(store, events)
            assertEquals(listOf(Status.OFFLINE, "dev/1", false, "NETWORK"), state())
            File(folder, "status").writeText("402")
            pass(store, events)
            // Unlike 500, a 402 clears the item and deletes every entry file.
            assertEquals(listOf(Status.READY, null, true, "SUBSCRIPTION"), state())
            assertEquals(emptySet<String>(), entryFiles(store))
            File(folder, "status").delete()
            File(folder, "manifest.json").delete()
            pass(store, events)
            // With no manifest and no status file, the pass ends READY with UNASSIGNED.
            assertEquals(listOf(Status.READY, null, true, "UNASSIGNED"), state())
            // 401 signs out and ends the sync loop without finishing the pass.
            File(folder, "status").writeText("401")
            // pass is not used here because no sync.finished will arrive; the test waits for the
            // job itself to end.
            store.source.send(Unit)
            withTimeout(10_000) { job.join() }
            assertEquals(listOf(Status.ERROR, null, true, "UNAUTHORIZED"), state())
        }
    }

    @Test
    fun downloadResumesAndChecksLength() = runBlocking {
        val folder = tmp.newFolder()
        val bytes = ByteArray(10_000) { it.toByte() }
        val entry = writeFolder(folder, "1", mapOf("a.bin" to bytes)).single()
        ContentServer(folder, "t").use { server ->
            val config = DownloadConfig(RequestFactory(server.start()), OkHttpClient())
            suspend fun fetch(request: FrameRequest, file: File) = runCatching { coroutineScope { downloadFile(file, request, config) } }.exceptionOrNull()
            // The part file starts with the first 4000 bytes, so the request asks for bytes=4000-
            // and the rest completes the file.
            val part = tmp.newFile().apply { writeBytes(bytes.copyOf(4000)) }
            assertNull(fetch(entry, part))
            assertArrayEquals(bytes, part.readBytes())
            assertEquals("bytes=4000-", server.server.takeRequest().headers["Range"])
            // A file at its full size and hash is not fetched again.
            assertNull(fetch(entry, part))
            assertEquals(1, server.server.requestCount)
            // More bytes than expected delete the file; fewer keep it for a later resume.
            assertEquals("HASH", (fetch(FrameRequest("a.bin", 5000, entry.sha256), part) as ServerException).code)
            assertFalse(part.exists())
            assertEquals("DOWNLOAD", (fetch(FrameRequest("a.bin", 20_000, entry.sha256), part) as ServerException).code)
            assertEquals(10_000, part.length())
            // An unknown path gives a 404 HttpException rather than a ServerException.
            assertEquals(404, (fetch(FrameRequest("b.bin", 1, entry.sha256), tmp.newFile("b")) as HttpException).code)
        }
    }
}
