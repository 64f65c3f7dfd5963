// Stands in for the library blocks and owners SuspendWorker passes on. Label 0: c8 = the receiver's events, h7 label 0
// = the child giving each to the callback (j7, g41 handed through). Label 6: pa = the block doing the blocking work a51
// on t41 with options z00. Label 7: vw1 = an owner running one block at a time (ct2.k), hy1 = its handle, sl2 = the
// block calling zn0. Label 8: a22 = the database (w context, a dispatcher, work), z12 = the block running its work,
// h7 label 5 = run a block with the caller's context elements (gw0.n), af1 = holder of the work's scope, y41 = the
// registry of held keys a23.
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class c8(@JvmField val events: ReceiveChannel<Any?>)

typealias j7 = Any

typealias g41 = Any

class h7(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    completion: Continuation<Any?>?,
    private val label: Int,
) : suspend (CoroutineScope) -> Unit {
    constructor(first: Any?, second: Any?, third: Any?, completion: Continuation<Any?>?, label: Int) : this(first, second, third, null, completion, label)

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) {
        if (label == 0) {
            for (event in (first as c8).events) (second as ((Any?) -> Unit)?)?.invoke(event)
        } else {
            withContext(third as CoroutineContext) { (second as suspend CoroutineScope.() -> Unit)(this) }
        }
    }
}

fun interface a51 {
    fun a(input: t41?, options: z00?)
}

typealias t41 = Any

typealias z00 = Any

class pa(
    private val work: a51?,
    private val input: t41?,
    private val scope: CoroutineScope?,
    private val options: z00?,
    completion: Continuation<Any?>?,
    label: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(context: CoroutineScope) {
        scope?.ensureActive()
        work?.a(input, options)
    }
}

class vw1 {
    @JvmField val lock = Mutex()
}

class hy1(@JvmField val owner: vw1?)

fun interface zn0 {
    fun a(handle: hy1, argument: zx?)
}

typealias zx = Any

class sl2(private val scope: CoroutineScope?, private val handle: hy1, private val work: zn0?, private val argument: zx?, completion: Continuation<Any?>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(context: CoroutineScope) {
        scope?.ensureActive()
        work?.a(handle, argument)
    }
}

object ct2 {
    fun k(owner: vw1?, block: suspend CoroutineScope.() -> Unit, cont: Continuation<Any?>): Any? =
        suspend { owner!!.lock.withLock { coroutineScope(block) } }.startCoroutineUninterceptedOrReturn(cont)
}

class a22(@JvmField val w: CoroutineContext, @JvmField val a: CoroutineContext, @JvmField val work: suspend () -> Unit)

class z12(private val database: a22, completion: Continuation<Any?>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = database.work()
}

object gw0 {
    // The caller's context without its dispatcher and job, so the work keeps the database's.
    fun n(context: CoroutineContext) = context.minusKey(ContinuationInterceptor).minusKey(Job)
}

class af1 {
    @JvmField var j: CoroutineScope? = null
}

typealias a23 = Any

class y41 {
    private val held = Keys()

    fun c() = held

    class Keys : java.util.concurrent.CopyOnWriteArraySet<Any?>() {
        fun f(key: Any?) {
            remove(key)
        }
    }
}
