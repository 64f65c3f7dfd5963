/*
 * ValueSource signals each registered channel whenever its value is set. ObserverHandle remembers
 * which sources a MediaRecord read through it, so it can detach a channel from all of them.
 */
package unnamed

import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.channels.Channel

object ElementGuard {
    fun fail(): Nothing = throw IllegalArgumentException("The first element cannot be used.")
}

/** A value that tells the channels watching it when it changes. */
class ValueSource(initial: Any?) {
    val watchers = CopyOnWriteArraySet<Channel<Unit>>()

    var value: Any? = initial
        set(next) {
            field = next
            // Every set notifies the watchers, even when the value is unchanged. trySend never
            // suspends, so a full channel simply misses the signal.
            watchers.forEach { it.trySend(Unit) }
        }
}

fun interface ValueCollector {
    suspend fun deliver(value: Any?)
}

/** Watches the sources that are read through it. */
class ObserverHandle : JobHandle() {
    private val sources = CopyOnWriteArraySet<ValueSource>()

    fun watch(source: ValueSource, channel: Channel<Unit>) {
        sources.add(source)
        source.watchers.add(channel)
    }

    override fun unregister(channel: Channel<Unit>) {
        sources.forEach { it.watchers.remove(channel) }
    }

    override fun dispose() {
        // Only forgets the sources; channels stay in their watcher sets unless unregister runs
        // first.
        sources.clear()
    }
}

/** A record that reads sources through its observer [handle]. */
class MediaRecord(val kind: Int, val flag: Boolean) {
    var handle: Any? = null

    fun read(channel: Channel<Unit>, source: ValueSource): Any? {
        (handle as ObserverHandle).watch(source, channel)
        return source.value
    }
}
