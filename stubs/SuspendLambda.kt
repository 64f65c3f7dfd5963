// Stands in for the Kotlin runtime's suspend-lambda machinery under its shrunk names: xk2 = SuspendLambda (i = invoke,
// m = create, q = invokeSuspend, j = context), vx = Continuation, yn0 = Function2, fz = COROUTINE_SUSPENDED,
// CoroutinesKt.E = throwOnFailure, j20.g / uf.f = the "never returns" and "no when branch" throws, kz0.d =
// Intrinsics.areEqual, kn0 = Function1, j32 = Ref.ObjectRef (field i).
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope

typealias vx = Continuation<Any?>

interface yn0 {
    fun i(p1: Any?, p2: Any?): Any?
}

// Resumed like a compiled suspend lambda: runs q with the result, then resumes the completion unless q suspended.
abstract class xk2(arity: Int, private val completion: vx?) : vx, suspend (CoroutineScope) -> Unit {
    abstract fun i(p1: Any?, p2: Any?): Any?

    abstract fun m(completion: vx?, value: Any?): vx

    abstract fun q(result: Any?): Any?

    override val context: CoroutineContext get() = completion!!.context

    val j: CoroutineContext get() = context

    override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            val value = q(if (result.isFailure) result else result.getOrNull())
            if (value === COROUTINE_SUSPENDED) return
            Result.success(value)
        } catch (error: Throwable) {
            Result.failure(error)
        }
        completion!!.resumeWith(outcome)
    }

    override suspend fun invoke(scope: CoroutineScope) {
        suspendCoroutineUninterceptedOrReturn<Any?> { i(scope, it) }
    }
}

object fz {
    val COROUTINE_SUSPENDED: Any get() = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}

object CoroutinesKt {
    // A failure reaches q as the boxed Result that resumeWith passes on.
    fun E(result: Any?) {
        if (result is Result<*>) result.getOrThrow()
    }
}

object j20 {
    fun g(): Nothing = throw IllegalStateException("A block that never returns has returned")
}

object uf {
    fun f(): Nothing = throw NoWhenBranchMatchedException()
}

object kz0 {
    fun d(first: Any?, second: Any?) = first == second
}

fun interface kn0 {
    fun a(value: Any?)
}

class j32(@JvmField var i: Any? = null)
