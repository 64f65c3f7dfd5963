/*
 * Runs one of three suspendable jobs chosen by variant: collecting from a list, recovering from a
 * player error, or delivering a value again each time it changes. invoke casts receiver and
 * captured to the types its branch expects, so each constructor must pair them correctly. The
 * ValueSource constructor always selects the retry job. Recovery makes its state changes behind
 * the controller's playback lock and reports through the event bus, the session state flow, the
 * log and the error signal.
 */
package unnamed

import android.util.Log
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class PlaybackRecoveryCoroutine {
    private val variant: Int
    private val receiver: Any?
    private val captured: Any?

    constructor(variant: Int, receiver: Any?, captured: Any?) {
        this.variant = variant
        this.receiver = receiver
        this.captured = captured
    }

    constructor(source: ValueSource) {
        this.variant = 2
        this.receiver = null
        this.captured = source
    }

    /**
     * Variant 0 returns runCollect's result and 1 returns Unit after recovery. Any other value
     * runs runRetry, which never returns normally.
     */
    suspend fun invoke(argument: Any?): Any? = when (variant) {
        0 -> runCollect(argument, receiver as List<Any?>, captured as ArrayList<Any?>)
        1 -> {
            runRecovery(receiver as StateStore, captured as String)
            Unit
        }
        else -> runRetry(captured as ValueSource, argument as ValueCollector)
    }

    suspend fun runCollect(initial: Any?, input: List<Any?>, output: ArrayList<Any?>): Any? {

        val iterator = input.iterator()
        // Empty input gives back initial unchanged.
        if (!iterator.hasNext()) return initial

        val first = iterator.next()
        if (first == null) {
            // Only the first element is looked at; a null one cannot be used.
            throw NullPointerException()
        }
        ElementGuard.fail()

        return null
    }

    suspend fun runRecovery(controller: StateStore, playerError: String) {
        val lock = controller.playbackLock
        lock.lock()
        try {
            val playbackJob = controller.playbackJob
            val currentState = controller.state
            // Recovery applies only while a playback job exists and the current session item's id
            // equals playerError; a null item never matches.
            val isPlayingItem = if (playbackJob != null) {
                val sessionState = currentState.value
                val session = sessionState.item
                val playingToken = session?.id()

                playingToken == playerError
            } else {
                false
            }

            // Only the failing resource that is still playing is handled.
            if (!isPlayingItem) {
                // Returning here still unlocks in finally, and errorSignal is not signalled.
                return
            }

            try {
                val events = controller.eventBus
                val session = currentState.value.item

                events?.emit("player.error", session, "PLAYBACK")

                val cacheStore = controller.cache
                // The resource returned by evictManifest becomes the new session item; with no
                // cache it is null.
                val currentResource: ResourceItem? = cacheStore?.evictManifest()
                val sessionStateFlow = controller.state
                // This repeats until compareAndSet accepts the pair, rebuilding the update from the latest
                // value each time.
                while (true) {
                    val prev = sessionStateFlow.value
                    val updated = prev.copy(status = Status.ERROR, item = currentResource, errorCode = "PLAYBACK")
                    if (sessionStateFlow.compareAndSet(prev, updated)) break
                }

                val logMap = LinkedHashMap<String, JsonElement>()

                logMap["event"] = JsonPrimitive("playback.failed")
                logMap["code"] = JsonPrimitive("PLAYBACK")
                // Writes {"event":"playback.failed","code":"PLAYBACK"} at info level.
                Log.i("TVMedia", JsonObject(logMap).toString())
            } catch (e: Exception) {
                // Any failure while reporting is recorded as a storage error.
                val sessionStateFlow = controller.state
                while (true) {
                    val prev = sessionStateFlow.value
                    val updated = prev.copy(status = Status.ERROR, item = null, errorCode = "STORAGE")
                    if (sessionStateFlow.compareAndSet(prev, updated)) break
                }
            }

            // Signalled after either the playback or the storage outcome, while the lock is still
            // held.
            controller.errorSignal.signal(Unit)
        } finally {
            lock.unlock(null)
        }
    }

    suspend fun runRetry(source: ValueSource, collector: ValueCollector): Nothing {
        val record = MediaRecord(18, false)
        record.handle = ObserverHandle()
        // Each record.read receives this channel, and the loop waits on it for the next change
        // before reading again.
        val changes = Channel<Unit>(1)
        try {
            var delivered = record.read(changes, source)
            collector.deliver(delivered)
            // Re-reads the value after every change and passes it on when it differs.
            while (true) {
                changes.receive()
                val value = record.read(changes, source)
                // Equal values are dropped, so the collector sees only changes; for example, reads
                // of 1, 1, 2 deliver 1 and then 2.
                if (value != delivered) {
                    collector.deliver(value)
                    delivered = value
                }
            }
        } finally {
            // Runs on cancellation or on any exception: it unregisters the channel, disposes the
            // handle and clears it.
            val jobHandle = record.handle as JobHandle?
            jobHandle?.unregister(changes)
            val jobHandle2 = record.handle as JobHandle?
            if (jobHandle2 == null) {
                // Reached when the handle is already null at this point.
                error("Called dispose on a manager that has been disposed of")
            }
            jobHandle2!!.dispose()
            record.handle = null
        }
    }
}
