// Stands in for the Kotlin runtime's internal suspend-lambda machinery: SuspendLambda (invoke, create, invokeSuspend),
// throwOnFailure, and the throw when a call typed Nothing returns (KotlinNothingValueException there, an
// IllegalStateException here).
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope

// Resumed like a compiled suspend lambda: runs invokeSuspend with the result, then resumes the completion unless
// invokeSuspend suspended.
abstract class SuspendLambda(arity: Int, private val completion: Continuation<Any?>?) :
    Continuation<Any?>, suspend (CoroutineScope) -> Unit {
    abstract fun invoke(p1: Any?, p2: Continuation<Any?>?): Any?

    abstract fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?>

    abstract fun invokeSuspend(result: Any?): Any?

    override val context: CoroutineContext get() = completion!!.context

    override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            val value = invokeSuspend(if (result.isFailure) result else result.getOrNull())
            if (value === COROUTINE_SUSPENDED) return
            Result.success(value)
        } catch (error: Throwable) {
            Result.failure(error)
        }
        // The completion is resumed by a plain nested call. The Kotlin runtime's
        // BaseContinuationImpl instead unrolls chains of finished lambdas in a loop and releases
        // the intercepted continuation first.
        completion!!.resumeWith(outcome)
    }

    override suspend fun invoke(scope: CoroutineScope) {
        suspendCoroutineUninterceptedOrReturn<Any?> { invoke(scope, it) }
    }
}

// A failure reaches invokeSuspend as the boxed Result that resumeWith passes on.
fun throwOnFailure(result: Any?) {
    if (result is Result<*>) result.getOrThrow()
}

fun throwNothingValue(): Nothing = throw IllegalStateException("A block that never returns has returned")
