// Stands in for the library blocks and owners SuspendWorker passes on. Label 0: EventSource = the receiver's events,
// WorkerBlock label 0 = the child giving each to the callback (the third and fourth values handed through). Label 6:
// BlockingWorkBlock = the block doing the BlockingWork on an input with options. Label 7: WorkOwner = an owner running
// one block at a time (runHoldingLock), OwnerHandle = its handle, OwnedWorkBlock = the block calling the OwnedWork.
// Label 8: Database = the database (scope context, dispatcher, work), DatabaseWorkBlock = the block running its work,
// WorkerBlock label 5 = run a block with the caller's context elements (callerElements), ScopeHolder = holder of the
// work's scope, KeyRegistry = the registry of held keys.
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

class EventSource(@JvmField val events: ReceiveChannel<Any?>)

class WorkerBlock(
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
            for (event in (first as EventSource).events) (second as ((Any?) -> Unit)?)?.invoke(event)
        } else {
            withContext(third as CoroutineContext) { (second as suspend CoroutineScope.() -> Unit)(this) }
        }
    }
}

fun interface BlockingWork {
    fun run(input: Any?, options: Any?)
}

class BlockingWorkBlock(
    private val work: BlockingWork?,
    private val input: Any?,
    private val scope: CoroutineScope?,
    private val options: Any?,
    completion: Continuation<Any?>?,
    label: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(context: CoroutineScope) {
        scope?.ensureActive()
        work?.run(input, options)
    }
}

class WorkOwner {
    @JvmField val lock = Mutex()
}

class OwnerHandle(@JvmField val owner: WorkOwner?)

fun interface OwnedWork {
    fun run(handle: OwnerHandle, argument: Any?)
}

class OwnedWorkBlock(private val scope: CoroutineScope?, private val handle: OwnerHandle, private val work: OwnedWork?, private val argument: Any?, completion: Continuation<Any?>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(context: CoroutineScope) {
        scope?.ensureActive()
        work?.run(handle, argument)
    }
}

fun runHoldingLock(owner: WorkOwner?, block: suspend CoroutineScope.() -> Unit, cont: Continuation<Any?>): Any? =
    suspend { owner!!.lock.withLock { coroutineScope(block) } }.startCoroutineUninterceptedOrReturn(cont)

class Database(@JvmField val scopeContext: CoroutineContext, @JvmField val dispatcher: CoroutineContext, @JvmField val work: suspend () -> Unit)

class DatabaseWorkBlock(private val database: Database, completion: Continuation<Any?>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = database.work()
}

// The caller's context without its dispatcher and job, so the work keeps the database's.
fun callerElements(context: CoroutineContext) = context.minusKey(ContinuationInterceptor).minusKey(Job)

class ScopeHolder {
    @JvmField var scope: CoroutineScope? = null
}

class KeyRegistry {
    private val held = HeldKeys()

    fun heldKeys() = held

    class HeldKeys : java.util.concurrent.CopyOnWriteArraySet<Any?>() {
        fun release(key: Any?) {
            remove(key)
        }
    }
}
