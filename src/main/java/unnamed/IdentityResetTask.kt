/*
 * Replaces the stored identity under a reset lock by deriving its device id from the app instance
 * id, stopping the background job, wiping stored and cached data when needed, saving the identity
 * and publishing a fresh session state, then possibly relaunching the job. resetMutex serializes
 * whole resets while dataMutex guards the store writes.
 */
package unnamed

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class IdentityResetTask(
    private val store: StateStore,
    private val requested: Identity,
    private val force: Boolean
) {
    suspend operator fun invoke(scope: CoroutineScope): Unit {
        store.resetMutex.withLock {
            try {
                val identity: Identity = requested.copy(
                    deviceId = IdCodec.decode(requested.appInstanceId).numericValue()
                )
                // A decoded value outside this half-open range, such as 134217727, throws
                // IllegalArgumentException, which the generic catch turns into the ERROR status.
                require(identity.deviceId in 134217728L until 68719476737L)
                val changed: Boolean = identity.appInstanceId != store.repository.load().appInstanceId
                // Waits for the old job to finish first, so it cannot write alongside the wipe.
                store.backgroundJob?.cancelAndJoin()

                store.backgroundJob = null
                store.dataMutex.withLock {
                    // Stored data is wiped when forced or when the app instance changed.
                    if (force || changed) {
                        store.repository.clearAll()
                        store.cache.clearAll()
                        store.cachedConfig = null
                        store.cachedProfile = null
                        store.cachedSession = null
                        Log.i("TVMedia", buildJsonObject { put("event", "identity.cleared") }.toString())
                    }
                    store.repository.save(identity)
                    store.state.value = SessionState(identity = identity)
                }

                if (store.autoStartJob) {
                    store.backgroundJob = store.scope.launch { store.runBackgroundJob() }
                }
            } catch (cancellation: CancellationException) {
                // Rethrown so cancellation is not reported as a settings error.
                throw cancellation
            } catch (error: Exception) {
                store.state.update { it.copy(status = Status.ERROR, errorCode = "SETTINGS") }
            }
        }
    }
}
