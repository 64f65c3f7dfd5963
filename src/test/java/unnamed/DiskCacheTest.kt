/*
 * Exercises DiskCache's version bookkeeping on one shared cache, so each step starts from the
 * state the previous one left. Promoting pushes the old current version into previous;
 * evictManifest rolls back to it; findValidManifest falls back when a current file fails its
 * check; hasManifest drops the previous version. The final download therefore meets a cache with
 * nothing left to evict.
 */
package unnamed

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DiskCacheTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun versionsPromoteRollBackAndFallBack() = runBlocking {
        val cache = DiskCache(tmp.newFolder(), "dev", EntryHandler { _, _ -> })
        val one = mapOf("a" to ByteArray(10) { 1 }, "b" to ByteArray(20) { 2 })
        val two = mapOf("c" to ByteArray(30) { 3 })
        val v1 = promote(cache, tmp.newFolder(), "1", one)
        val v2 = promote(cache, tmp.newFolder(), "2", two)
        assertEquals(IndexState(current = v2.raw, previous = v1.raw), cache.state)
        // Entry files are stored under their sha256 name, so c is the one file owned only by
        // version 2.
        val c = File(cache.directory, v2.payload.entries[0].sha256)

        // Rolling back keeps the previous version's files and drops the current one's.
        assertEquals("dev/1", cache.evictManifest()?.id())
        assertEquals(IndexState(current = v1.raw), cache.state)
        assertFalse(c.exists())

        // A broken file in the current version makes the last valid version current.
        promote(cache, tmp.newFolder(), "2", two)
        // Thirty zero bytes keep the file's length but not its content, so only a hash check can
        // tell it is broken.
        c.writeBytes(ByteArray(30))
        assertEquals("dev/1", cache.findValidManifest()?.id())
        assertEquals(v1.raw, cache.state.current)

        // Dropping the previous version removes its files; with none left there is nothing to drop.
        promote(cache, tmp.newFolder(), "2", two)
        assertTrue(cache.hasManifest())
        assertFalse(cache.hasManifest())
        assertEquals(setOf(c.name), cache.directory.list()!!.filter { it.length == 64 }.toSet())
        assertNull(cache.evictManifest())

        // With no previous version to drop, a download that does not fit fails with QUOTA.
        val folder = tmp.newFolder()
        writeFolder(folder, "3", mapOf("d" to ByteArray(40)))
        val v3 = decodeManifest(File(folder, "manifest.json").readText(), "dev")
        val error = runCatching { cache.download(v3, Long.MAX_VALUE, SyncTask { _, _ -> }) }.exceptionOrNull()
        assertEquals("QUOTA", (error as ServerException).code)
    }
}
