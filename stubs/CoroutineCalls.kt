// Stands in for internal parts of kotlinx.coroutines: NO_VALUE, the sharing code's no-value marker, and ChannelResult
// as receiveCatching gives it (a Value, Closed without a cause or Failed with one); ChannelHolder = a holder of a
// channel that may be missing (source.receiveCatching).
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.channels.ReceiveChannel

@JvmField val NO_VALUE = Any()

sealed class ChannelResult {
    class Value(@JvmField val value: Any?) : ChannelResult()

    object Closed : ChannelResult()

    class Failed(@JvmField val cause: Throwable) : ChannelResult()
}

class ChannelHolder(channel: ReceiveChannel<Any?>?) {
    @JvmField val source = channel?.let(::Source)

    class Source(private val channel: ReceiveChannel<Any?>) {
        fun receiveCatching(cont: Continuation<Any?>): Any? = suspend {
            val result = channel.receiveCatching()
            val cause = result.exceptionOrNull()
            if (result.isSuccess) ChannelResult.Value(result.getOrNull()) else if (cause == null) ChannelResult.Closed else ChannelResult.Failed(cause)
        }.startCoroutineUninterceptedOrReturn(cont)
    }
}
