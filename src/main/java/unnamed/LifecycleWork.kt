/*
 * Repeats a block for as long as a lifecycle stays in a state. The observer launches the block on
 * the start event and cancels it on the stop event. All runs share one OperationLock, so at most
 * one block runs at a time.
 */
package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The work awaitLifecycle runs while the owner is in the wanted state. */
fun interface LifecycleBlock {
    suspend fun run(scope: CoroutineScope)
}

class OperationLock : Mutex by Mutex()

/**
 * Launches [block] in [scope] on [startEvent] and cancels it on [stopEvent]; a new run waits for the cancelled one to
 * end. Resumes [cont] on ON_DESTROY.
 */
class RepeatingObserver(
    private val startEvent: Lifecycle.Event?,
    private val jobRef: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val stopEvent: Lifecycle.Event?,
    private val cont: CancellableContinuation<Unit>,
    private val lock: OperationLock,
    private val block: LifecycleBlock,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == startEvent) {
            // withLock holds the lock until the block's scope completes, cancellation cleanup
            // included, so a restarted run cannot overlap the run just cancelled.
            jobRef.element = scope.launch { lock.withLock { coroutineScope { block.run(this) } } }
            // Returning keeps a start event from also being checked as the stop event or the
            // destroy event.
            return
        }
        if (event == stopEvent) {
            jobRef.element?.cancel()
            jobRef.element = null
        }
        // When the stop event is ON_DESTROY, the job is cancelled before the waiting continuation
        // resumes.
        if (event == Lifecycle.Event.ON_DESTROY) cont.resume(Unit)
    }
}
