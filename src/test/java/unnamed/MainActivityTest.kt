/*
 * Runs the whole app through runApp with the sample folder and an identity string, then checks the
 * JSON log events and the store it leaves behind. One test expects a full sync before playback, at
 * least two frames shown and three cached entries. The other seeds a stored identity and a cache
 * file to prove that a malformed id neither replaces nor wipes them.
 */
package unnamed

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun startsSyncsAndShowsTheSamplesInTurn() = runApp(File("samples"), 10.0, "8000000") { activity, logs ->
        val events = logs.map { it.substringAfter("\"event\":\"").substringBefore('"') }
        // Each log line is cut to the text after the event key, so indexOf compares event order:
        // sync.completed must come before player.started.
        assertTrue(logs.toString(), events.indexOf("sync.completed") in 0 until events.indexOf("player.started"))
        assertTrue(logs.toString(), events.count { it == "frame.shown" } >= 2)
        assertEquals(Status.READY, activity.store.state.value.status)
        assertEquals(3, activity.store.cache.directory.list()!!.count { it.length == 64 })
    }

    @Test
    fun aMalformedIdentityGivesSettingsErrorAndWipesNothing() {
        val stored = RuntimeEnvironment.getApplication().getSharedPreferences("data", 0)
        Repository(stored).save(Identity("8000000", 0x8000000))
        val kept = File(RuntimeEnvironment.getApplication().filesDir, "cache/" + "a".repeat(64)).apply { parentFile!!.mkdirs(); writeText("x") }
        runApp(File("samples"), 2.0, "not an id") { activity, _ ->
            assertEquals(listOf(Status.ERROR, "SETTINGS"), activity.store.state.value.run { listOf(status, errorCode) })
            assertEquals(Identity("8000000", 0x8000000), Repository(stored).load())
            assertTrue(kept.exists())
        }
    }
}
