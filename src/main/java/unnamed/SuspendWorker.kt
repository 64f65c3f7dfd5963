/*
 * Implements one coroutine body class that serves nine different suspend lambdas, and the label
 * picks the body. When it is invoked, invoke asks create for a fresh copy bound to the incoming
 * value and the new continuation, and that copy's invokeSuspend runs. invokeSuspend is a small
 * state machine for each label. The first entry does setup, sets started and starts one suspending
 * call with this worker as its continuation. If that call suspends, the runtime later re-enters
 * invokeSuspend with the call's result, and started routes it to the resume path; the four arg
 * fields carry each label's captured values between entries.
 */
package unnamed

import android.graphics.Rect
import android.view.ScrollCaptureSession
import java.io.File
import java.util.function.Consumer
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.withContext

// Suspend lambda class shared by several call sites; [label] selects which body runs.
@Suppress("UNCHECKED_CAST")
class SuspendWorker(
    var firstArg: Any?,
    var secondArg: Any?,
    val thirdArg: Any?,
    val fourthArg: Any?,
    completion: Continuation<Any?>?,
    val label: Byte,
) : SuspendLambda(2, completion) {
    /**
     * False on the first entry into invokeSuspend; each label sets it to true just before its
     * suspending call, so a later re-entry treats result as that call's outcome instead of running
     * the setup again.
     */
    var started = false

    /**
     * Leaves firstArg null; create fills it with the incoming value after construction for the
     * labels that need it.
     */
    constructor(
        secondArg: Any?,
        thirdArg: Any?,
        fourthArg: Any?,
        completion: Continuation<Any?>?,
        label: Byte,
    ) : this(null, secondArg, thirdArg, fourthArg, completion, label)

    /**
     * Used only for label 3, which needs the subscriber in firstArg and a pending slot in
     * secondArg; both start null and are filled by create and by invokeSuspend before the first
     * suspension.
     */
    constructor(
        thirdArg: Ref.ObjectRef<Any?>?,
        fourthArg: ChannelHolder?,
        completion: Continuation<Any?>?,
    ) : this(null, null, thirdArg, fourthArg, completion, 3)

    /**
     * Each call builds a fresh worker through create and runs it, so this instance's fields are
     * never advanced by invoke.
     */
    override fun invoke(p1: Any?, p2: Continuation<Any?>?): Any? {
        // Labels 1, 2 and 5 through 8 all fall to the else branch, which casts the incoming value
        // to CoroutineScope?; label 0 returns COROUTINE_SUSPENDED whatever the fresh worker's
        // invokeSuspend returned.
        return when (label.toInt()) {
            0 -> {
                (create(p2, p1 as EventSource?) as SuspendWorker).invokeSuspend(Unit)
                COROUTINE_SUSPENDED
            }
            3 -> (create(p2, p1 as ((Any?) -> Unit)?) as SuspendWorker).invokeSuspend(Unit)
            4 -> (create(p2, p1 as SharingCommand?) as SuspendWorker).invokeSuspend(Unit)
            else -> (create(p2, p1 as CoroutineScope?) as SuspendWorker).invokeSuspend(Unit)
        }
    }

    /**
     * Copies this worker's captured args into a new instance with the given completion and the
     * same label; labels 0 and 3 through 7 then store value in firstArg, while labels 1, 2 and the
     * else branch ignore value and carry firstArg over.
     */
    override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> = when (label.toInt()) {
        0 -> SuspendWorker(
            this.secondArg as ((Any?) -> Unit)?,
            this.thirdArg,
            this.fourthArg,
            completion,
            0,
        ).also { it.firstArg = value }

        1 -> SuspendWorker(this.firstArg, this.secondArg as FrameTicker?, this.thirdArg as FrameState?, this.fourthArg as FrameState?, completion, 1)

        2 -> SuspendWorker(
            this.firstArg as ScrollCapture?,
            this.secondArg as ScrollCaptureSession?,
            this.thirdArg as Rect?,
            this.fourthArg as Consumer<*>?,
            completion,
            2,
        )

        // The three-argument constructor drops firstArg and secondArg, so only the holder and the
        // channel holder reach the copy.
        3 -> SuspendWorker(
            this.thirdArg as Ref.ObjectRef<Any?>?,
            this.fourthArg as ChannelHolder?,
            completion,
        ).also { it.firstArg = value }

        4 -> SuspendWorker(
            this.secondArg as Flow<Any?>?,
            this.thirdArg as MutableStateFlow<Any?>?,
            this.fourthArg as Float?,
            completion,
            4,
        ).also { it.firstArg = value }

        5 -> SuspendWorker(
            this.secondArg as SyncTask?,
            this.thirdArg as FrameRequest?,
            this.fourthArg as FrameState?,
            completion,
            5,
        ).also { it.firstArg = value }

        6 -> SuspendWorker(
            this.secondArg as BlockingWork?,
            this.thirdArg,
            this.fourthArg,
            completion,
            6,
        ).also { it.firstArg = value }

        7 -> SuspendWorker(
            this.secondArg as WorkOwner?,
            this.thirdArg as OwnedWork?,
            this.fourthArg,
            completion,
            7,
        ).also { it.firstArg = value }

        else -> SuspendWorker(
            this.firstArg as Ref.ObjectRef<Any?>?,
            this.secondArg as Database?,
            this.thirdArg as KeyRegistry?,
            this.fourthArg,
            completion,
            8,
        )
    }

    /**
     * Returns COROUTINE_SUSPENDED while the started call is still pending, otherwise the label's
     * final value, mostly Unit. Every path runs throwOnFailure(result) first, so a failed result
     * from the previous step is rethrown before any work.
     */
    override fun invokeSuspend(result: Any?): Any? {
        val done = Unit
        val suspended = COROUTINE_SUSPENDED
        when (label.toInt()) {
            0 -> {
                if (started) {
                    throwOnFailure(result)
                } else {
                    throwOnFailure(result)
                    val child = WorkerBlock(
                        this.firstArg as EventSource?,
                        this.secondArg as ((Any?) -> Unit)?,
                        this.thirdArg,
                        this.fourthArg,
                        null,
                        0,
                    )
                    started = true
                    // Runs coroutineScope(child) directly on the current thread with this worker
                    // as continuation; if it completes without suspending, control falls through
                    // to the lines below.
                    if (suspend { coroutineScope(child) }.startCoroutineUninterceptedOrReturn(this) === suspended) return suspended
                }
                throwNothingValue()
                return null
            }

            1 -> {
                // firstArg here is the target value carried over by create.
                val target = this.firstArg
                val animatable = this.secondArg as FrameTicker
                if (started) {
                    throwOnFailure(result)
                } else {
                    throwOnFailure(result)
                    // If the target already equals the ticker's target, nothing animates and the
                    // callback is not called.
                    if (target == animatable.targetState.getValue()) return done
                    // The spec, and the callback below, are read from their states at the time of
                    // use, so a value changed while the animation runs is the one applied.
                    val spec = (this.thirdArg as FrameState).getValue() as AnimationSpec?
                    started = true
                    if (FrameTicker.animate(animatable, target, spec, this) === suspended) return suspended
                }
                // Runs after animate finishes, on the same pass or on re-entry; the callback
                // receives the ticker's current value at that moment.
                val callback = (this.fourthArg as FrameState).getValue() as ((Any?) -> Unit)?
                callback?.invoke(animatable.current.state.getValue())
                return done
            }

            2 -> {
                val captured: Any?
                if (started) {
                    throwOnFailure(result)
                    // On re-entry the result is the IntRect that capture produced.
                    captured = result
                } else {
                    throwOnFailure(result)
                    val scrollCapture = this.firstArg as ScrollCapture
                    val session = this.secondArg as ScrollCaptureSession?
                    val rect = this.thirdArg as Rect
                    // The Android Rect is copied into an IntRect for capture, and the reply is
                    // turned back into an Android Rect before the consumer gets it.
                    val bounds = IntRect(rect.left, rect.top, rect.right, rect.bottom)
                    started = true
                    captured = scrollCapture.capture(session, bounds, this)
                    if (captured === suspended) return suspended
                }
                (this.fourthArg as Consumer<Any?>).accept(toAndroidRect(captured as IntRect?))
                return done
            }

            3 -> {
                val holder = this.thirdArg as Ref.ObjectRef<Any?>
                val subscriber: (Any?) -> Unit
                if (started) {
                    // secondArg was set to the same holder object before suspending, so writing
                    // the received result here updates holder.element for the next loop pass.
                    val pending = this.secondArg as Ref.ObjectRef<Any?>
                    subscriber = this.firstArg as (Any?) -> Unit
                    throwOnFailure(result)
                    pending.element = result as ChannelResult?
                } else {
                    throwOnFailure(result)
                    subscriber = this.firstArg as (Any?) -> Unit
                }
                // Each pass hands the current result to the subscriber, then waits for the next
                // one from the source.
                while (true) {
                    val next = holder.element
                    // Closed and Failed end the loop. A Value is handed to the subscriber before the
                    // next receive.
                    if (next is ChannelResult.Closed || next is ChannelResult.Failed) return done
                    if (next is ChannelResult.Value) subscriber(next)
                    val source = (this.fourthArg as ChannelHolder).source
                    val received: ChannelResult?
                    if (source != null) {
                        // The subscriber and holder are saved into the args before suspending so
                        // the resume path can restore them.
                        this.firstArg = subscriber
                        this.secondArg = holder
                        started = true
                        val result2 = source.receiveCatching(this)
                        if (result2 === suspended) return suspended
                        received = result2 as ChannelResult?
                    } else {
                        // Without a source nothing is received and holder.element is set to null.
                        received = null
                    }
                    holder.element = received
                }
            }

            4 -> {
                val state = this.thirdArg as MutableStateFlow<Any?>
                if (started) {
                    // Re-entry happens only after the upstream collect ends, so the label is
                    // finished.
                    throwOnFailure(result)
                    return done
                }
                throwOnFailure(result)
                // Ordinal 0 collects into state, ordinal 1 does nothing and ordinal 2 resets to
                // the initial value. Any other ordinal throws NoWhenBranchMatchedException.
                when ((this.firstArg as SharingCommand).ordinal) {
                    0 -> {
                        val upstream = this.secondArg as Flow<Any?>
                        started = true
                        // Collects every upstream value into state; returns Unit at once if
                        // collection finishes without suspending.
                        return if (suspend { upstream.collect(state) }.startCoroutineUninterceptedOrReturn(this) === suspended) suspended else done
                    }
                    1 -> return done
                    2 -> {
                        val initial: Any? = this.fourthArg as Float?
                        if (initial === NO_VALUE) {
                            throw UnsupportedOperationException("MutableStateFlow.resetReplayCache is not supported")
                        }
                        // Sets the state back to the initial value held in fourthArg.
                        state.value = initial
                        return done
                    }
                }
                throw NoWhenBranchMatchedException()
                return null
            }

            5 -> {
                // Failures are swallowed on purpose.
                if (started) {
                    try {
                        throwOnFailure(result)
                    } catch (error: Throwable) {
                    }
                } else {
                    throwOnFailure(result)
                    val worker = this.secondArg as SyncTask
                    val entry = this.thirdArg as FrameRequest
                    val settings = this.fourthArg as FrameState
                    try {
                        // The file is named entry.sha256 inside the directory from the settings value.
                        val file = File((settings.getValue() as DiskCache).directory, entry.sha256)
                        // firstArg, the incoming value from create, is cleared before the
                        // suspension and is not read again by this label.
                        this.firstArg = null
                        started = true
                        // A failure thrown while building the file or starting handle is caught
                        // below, so the label still returns Unit.
                        if (suspend { worker.handle(entry, file) }.startCoroutineUninterceptedOrReturn(this) === suspended) return suspended
                    } catch (error: Throwable) {
                    }
                }
                return done
            }

            6 -> {
                if (started) {
                    throwOnFailure(result)
                } else {
                    throwOnFailure(result)
                    val scope = this.firstArg as CoroutineScope?
                    val dispatcher = Dispatchers.IO
                    // The block gets the scope from firstArg and runs under withContext on
                    // Dispatchers.IO, off the caller's thread; its result is dropped and the label
                    // returns Unit.
                    val block = BlockingWorkBlock(this.secondArg as BlockingWork?, this.thirdArg, scope, this.fourthArg, null, 2)
                    started = true
                    if (suspend { withContext(dispatcher, block) }.startCoroutineUninterceptedOrReturn(this) === suspended) return suspended
                }
                return done
            }

            7 -> {
                val owner = this.secondArg as WorkOwner?
                if (started) {
                    throwOnFailure(result)
                } else {
                    throwOnFailure(result)
                    val scope = this.firstArg as CoroutineScope?
                    val handle = OwnerHandle(owner)
                    val block = OwnedWorkBlock(scope, handle, this.thirdArg as OwnedWork?, this.fourthArg, null)
                    started = true
                    if (runHoldingLock(owner, block, this) === suspended) return suspended
                }
                return done
            }

            else -> {
                // Read on every entry; this label never reassigns the args, so re-entry sees the
                // same key, registry and database.
                val key = this.fourthArg
                val registry = this.thirdArg as KeyRegistry
                val database = this.secondArg as Database
                // registry.heldKeys().release(key) runs exactly once on every exit: on failure at
                // resume, on failure before suspending, and on success.
                if (started) {
                    try {
                        throwOnFailure(result)
                    } catch (error: Throwable) {
                        registry.heldKeys().release(key)
                        throw error
                    }
                } else {
                    throwOnFailure(result)
                    val holder = (this.firstArg as Ref.ObjectRef<Any?>).element as ScopeHolder?
                    if (holder != null) {
                        // If the ref holds a ScopeHolder, its scope is replaced with a new scope
                        // on the database's scopeContext before the work starts.
                        holder.scope = CoroutineScope(database.scopeContext)
                    }
                    try {
                        // Set inside the try before the call starts, so an exception while
                        // starting releases the key here, and a later failure is released by the
                        // resume path.
                        started = true
                        val block = DatabaseWorkBlock(database, null)
                        // callerElements receives this worker's own context, and its result goes
                        // into the label 5 WorkerBlock that runs on the database dispatcher.
                        val context = callerElements(this.context)
                        if (suspend { withContext(database.dispatcher, WorkerBlock(database, block, context, null, 5)) }.startCoroutineUninterceptedOrReturn(this) === suspended) return suspended
                    } catch (error: Throwable) {
                        registry.heldKeys().release(key)
                        throw error
                    }
                }
                registry.heldKeys().release(key)
                return done
            }
        }
    }
}
