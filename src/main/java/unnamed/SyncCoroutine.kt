/*
 * Runs the sync loop: three helper coroutines start in this scope, then each trigger from the
 * store's source runs one pass under the store mutex. A pass fetches settings, applies the
 * version, downloads content and, if nothing is loaded, picks up a manifest. Failures are turned
 * into a status and an error code, and the pass ends with finishSync. A 401 instead signs out and
 * cancels the scope.
 */
package unnamed

import android.util.Log
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Runs one sync pass per request received on [StateStore.source], holding the
 * store's mutex for the whole pass and writing the outcome into the sync state.
 */
internal suspend fun CoroutineScope.syncCoroutine(
    stateStore: StateStore,
    resourceHolder: ResourceHolder,
    settings: Settings,
    diskCache: DiskCache,
    cacheFile: File,
    timeSource: TimeSource,
    eventBus: EventBus,
    sessionContext: SessionContext,
) {
    launch { stateStore.collectResults() }
    launch { stateStore.decode(resourceHolder, settings) }
    launch { stateStore.observe() }

    // The loop ends when the source is closed, and it is checked for cancellation before each
    // trigger.
    for (trigger in stateStore.source) {
        if (!isActive) return
        stateStore.mutex.withLock {
            try {
                val (resolvedItem, payload) = resourceHolder.fetchPlayerSettings(settings)
                stateStore.applyVersion(payload, diskCache, cacheFile)
                // A loaded item keeps its current status, so only the first sync shows
                // SYNCHRONIZING. Any earlier error code is cleared.
                stateStore.state.update { cur ->
                    cur.copy(
                        status = if (cur.item != null) cur.status else Status.SYNCHRONIZING,
                        showStatus = true,
                        errorCode = "",
                    )
                }
                // Each part file is fully downloaded in its own child scope before its progress is
                // reported.
                diskCache.download(resolvedItem, timeSource.timeoutMillis) { progress, partFile ->
                    coroutineScope { downloadFile(partFile, progress, resourceHolder.downloadConfig) }
                    sessionContext.reportProgress(progress)
                }
                // Throws if the scope was cancelled during the download, so state is not changed
                // after cancellation.
                coroutineContext.ensureActive()
                // Only pick up a cached manifest when nothing is loaded yet
                if (stateStore.state.value.item == null) {
                    // If the update check returns null, the code falls back to a valid cached
                    // manifest. Status becomes READY even when both are null.
                    val latestItem = diskCache.checkAndUpdate() ?: diskCache.findValidManifest()
                    stateStore.hasContent = latestItem != null
                    stateStore.state.update { cur ->
                        cur.copy(status = Status.READY, item = latestItem)
                    }
                    if (latestItem != null) {
                        eventBus.emit("sync.completed", latestItem)
                        eventBus.emit("player.started", latestItem)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not reported as a sync error.
                throw e
            } catch (e: Exception) {
                // Unauthorized: sign out and stop this scope without finishing the pass
                if (e is HttpException && e.code == 401) {
                    stateStore.signOut(diskCache)
                    // Also cancels the three helper jobs. The return skips finishSync.
                    cancel()
                    return@withLock
                }
                // A 404 only clears the cache when it comes from the manifest endpoint; other 404s
                // take the generic branch.
                if (e is HttpException && (e.code == 402 || (e.code == 404 && e.endpoint == "manifest"))) {
                    diskCache.clearAll()
                    stateStore.state.update { cur ->
                        cur.copy(
                            status = Status.READY,
                            item = null,
                            showStatus = true,
                            errorCode = if (e.code == 402) "SUBSCRIPTION" else "UNASSIGNED",
                        )
                    }
                } else {
                    val errCode = when (e) {
                        is ServerException -> e.code
                        is IllegalArgumentException -> "HASH"
                        else -> "NETWORK"
                    }
                    // For example, a network error while an item is loaded gives OFFLINE with the
                    // status hidden.
                    stateStore.state.update { cur ->
                        cur.copy(
                            status = if (cur.item != null) Status.OFFLINE else Status.ERROR,
                            showStatus = errCode != "NETWORK",
                            errorCode = errCode,
                        )
                    }
                    eventBus.emit("sync.failed", stateStore.state.value.item, errCode)
                    // The code field is left out when errCode is empty, for example a
                    // ServerException with an empty code.
                    Log.i("TVMedia", buildJsonObject {
                        put("event", "sync.failed")
                        if (errCode.isNotEmpty()) {
                            put("code", errCode)
                        }
                    }.toString())
                }
            }
            // Runs after a successful pass or a handled error, but not after the 401 return.
            stateStore.finishSync(resourceHolder, settings, eventBus)
        }
    }
}
