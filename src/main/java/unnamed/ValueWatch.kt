package unnamed

import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

object Check {
    fun fail(message: String): Nothing = throw IllegalStateException(message)

    fun argumentError(message: String): Nothing = throw IllegalArgumentException(message)

    fun error(message: String): Nothing = throw IllegalStateException(message)
}

object ElementGuard {
    fun fail(): Nothing = throw IllegalArgumentException("The first element cannot be used.")
}

/** A value that tells the channels watching it when it changes. */
class ValueSource(initial: Any?) {
    val watchers = CopyOnWriteArraySet<ChangeChannel>()

    var value: Any? = initial
        set(next) {
            field = next
            watchers.forEach { it.notifyChange() }
        }
}

fun interface ValueCollector {
    suspend fun deliver(value: Any?)
}

/** Holds the change notifications that a pending read still owes. */
class ChangeChannel(capacity: Int) {
    private val channel = Channel<Unit>(capacity, BufferOverflow.DROP_LATEST)

    fun notifyChange() {
        channel.trySend(Unit)
    }

    suspend fun awaitChange() = channel.receive()
}

object ChannelFactory {
    // The same arguments as the channel factory's defaults call: capacity, default mask, marker.
    fun create(capacity: Int, mask: Int, marker: Any?) = ChangeChannel(capacity)
}

/** Watches the sources that are read through it. */
class ObserverHandle : JobHandle() {
    private val sources = CopyOnWriteArraySet<ValueSource>()

    fun watch(source: ValueSource, channel: ChangeChannel) {
        sources.add(source)
        source.watchers.add(channel)
    }

    override fun unregister(channel: ChangeChannel) {
        sources.forEach { it.watchers.remove(channel) }
    }

    override fun dispose() {
        sources.clear()
    }
}

/** A record that reads sources through its observer [handle]. */
class MediaRecord(val kind: Int, val flag: Boolean) {
    var handle: Any? = null

    fun read(channel: ChangeChannel, source: ValueSource): Any? {
        (handle as ObserverHandle).watch(source, channel)
        return source.value
    }
}
