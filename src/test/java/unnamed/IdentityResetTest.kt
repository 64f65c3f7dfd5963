/*
 * Checks IdentityResetTask against a store built by newStore. A valid id is saved, published in
 * the session state and restarts the background job. A new id or a forced reset wipes the cached
 * config and the cache's entry files and logs identity.cleared. A rejected id leaves everything as
 * it was and sets a SETTINGS error. With autoStartJob false no background job is started, as the
 * last test asserts.
 */
package unnamed

import java.io.File
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class IdentityResetTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun validIdentityIsSavedAndRestartsTheBackgroundJob() = runBlocking {
        val store = newStore(tmp.newFolder())
        val old = store.scope.launch { awaitCancellation() }
        store.backgroundJob = old
        // The id text is read as hexadecimal: 8000000 becomes the device id 0x8000000.
        IdentityResetTask(store, Identity("8000000"), false)(store.scope)
        assertTrue(old.isCancelled)
        assertEquals(Identity("8000000", 0x8000000), store.repository.load())
        assertEquals(SessionState(identity = Identity("8000000", 0x8000000)), store.state.value)
        assertTrue(store.backgroundJob!!.isActive)
        store.scope.cancel()
    }

    @Test
    fun aNewInstanceOrForceWipesStoredData() = runBlocking {
        val store = newStore(tmp.newFolder())
        store.autoStartJob = false
        IdentityResetTask(store, Identity("8000000"), false)(store.scope)
        fun fill() {
            store.cachedConfig = JsonObject(emptyMap())
            File(store.cache.directory, "a".repeat(64)).writeText("x")
        }
        fun wiped() = store.cachedConfig == null && store.cache.directory.list()!!.none { it.length == 64 }
        // Each triple is id, force and whether a wipe is expected: the same id keeps the data,
        // while a new id or force wipes it.
        for ((id, force, wipe) in listOf(Triple("8000000", false, false), Triple("8000001", false, true), Triple("8000001", true, true))) {
            fill()
            ShadowLog.clear()
            IdentityResetTask(store, Identity(id), force)(store.scope)
            assertEquals(wipe, wiped())
            assertEquals(wipe, ShadowLog.getLogsForTag("TVMedia").any { it.msg == """{"event":"identity.cleared"}""" })
            assertEquals(id, store.repository.load().appInstanceId)
        }
    }

    @Test
    fun idOutsideTheRangeOrUndecodableGivesSettingsError() = runBlocking {
        val store = newStore(tmp.newFolder())
        store.autoStartJob = false
        IdentityResetTask(store, Identity("1000000000"), false)(store.scope)
        assertEquals(68719476736L, store.repository.load().deviceId)
        // 7ffffff is one below 8000000 and 1000000001 one above the 1000000000 just accepted, so
        // both fall outside the range; device is not hexadecimal at all.
        for (text in listOf("7ffffff", "1000000001", "device")) {
            store.cachedConfig = JsonObject(emptyMap())
            IdentityResetTask(store, Identity(text), true)(store.scope)
            assertEquals(listOf(Status.ERROR, "SETTINGS"), store.state.value.run { listOf(status, errorCode) })
            assertEquals("1000000000", store.repository.load().appInstanceId)
            assertEquals(JsonObject(emptyMap()), store.cachedConfig)
        }
        assertNull(store.backgroundJob)
    }
}
