// Stands in for kotlinx.coroutines calls under their shrunk names: Coroutines.r = coroutineScope, Coroutines.b =
// CoroutineScope(context), tg.v0 = withContext, w81.a.n = Dispatchers.IO, md1 = delay (m) and the sharing code's
// no-value marker (o), ez = CoroutineScope, gd2 = SharingCommand, mj0 = a Flow (e = collect), uh2 = a
// MutableStateFlow (j = updateState), c92 = a channel holder (C.w = receiveCatching), s90/p90/r90/o90 = the receive
// result (s90) as a value (p90), a close (r90) or a failure (o90).
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.withContext

typealias ez = CoroutineScope

typealias gd2 = SharingCommand

object Coroutines {
    fun r(block: suspend CoroutineScope.() -> Any?, cont: Continuation<Any?>): Any? =
        suspend { coroutineScope(block) }.startCoroutineUninterceptedOrReturn(cont)

    fun b(context: CoroutineContext) = CoroutineScope(context)
}

object tg {
    fun v0(context: CoroutineContext, block: suspend CoroutineScope.() -> Any?, cont: Continuation<Any?>): Any? =
        suspend { withContext(context, block) }.startCoroutineUninterceptedOrReturn(cont)
}

class w81 private constructor() {
    val n get() = Dispatchers.IO

    companion object {
        @JvmField val a = w81()
    }
}

object md1 {
    @JvmField val o = Any()

    suspend fun m(ms: Long) = delay(ms)
}

class mj0(private val flow: Flow<Any?>) {
    fun e(state: uh2, cont: Continuation<Any?>): Any? = suspend { flow.collect(state.flow) }.startCoroutineUninterceptedOrReturn(cont)
}

class uh2(@JvmField val flow: MutableStateFlow<Any?>) {
    // A null expect sets the value whatever it was.
    fun j(expect: Any?, value: Any?) = if (expect == null) true.also { flow.value = value } else flow.compareAndSet(expect, value)
}

sealed class s90

class p90(@JvmField val value: Any?) : s90()

object r90 : s90()

class o90(@JvmField val cause: Throwable) : s90()

class c92(channel: ReceiveChannel<Any?>?) {
    @JvmField val C = channel?.let(::Source)

    class Source(private val channel: ReceiveChannel<Any?>) {
        fun w(cont: Continuation<Any?>): Any? = suspend {
            val result = channel.receiveCatching()
            val cause = result.exceptionOrNull()
            if (result.isSuccess) p90(result.getOrNull()) else if (cause == null) r90 else o90(cause)
        }.startCoroutineUninterceptedOrReturn(cont)
    }
}
