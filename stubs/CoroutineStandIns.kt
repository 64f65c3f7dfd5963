// Stands in for kotlinx.coroutines and Kotlin library helpers under their shrunk names: r10 = a Channel (c = its
// factory, w = receive, d = close), mx0.G = CoroutineContext.isActive, h32 = Ref.IntRef (field i), h33.b =
// toDuration, a1.a.b() = Random.Default, uw0.l = coerceIn, uw0.m = Random.nextLong(from, until).
package unnamed

import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.toDuration
import kotlin.time.toDurationUnit
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive

class r10(val channel: Channel<Unit>) {
    // receive
    suspend fun w() = channel.receive()

    // close
    fun d(cause: Throwable?) = channel.close(cause)

    companion object {
        // Channel(capacity); the mask marks the other arguments as defaults
        fun c(capacity: Int, defaultsMask: Int, marker: Any?) = r10(Channel(capacity))
    }
}

object mx0 {
    fun G(context: CoroutineContext) = context.isActive
}

class h32 {
    @Volatile
    @JvmField
    var i = 0
}

object h33 {
    fun b(value: Long, unit: TimeUnit): Duration = value.toDuration(unit.toDurationUnit())
}

object a1 {
    object a {
        fun b(): Random = Random.Default
    }
}

object uw0 {
    fun l(value: Int, min: Int, max: Int) = value.coerceIn(min, max)

    fun m(random: Random, from: Long, until: Long) = random.nextLong(from, until)
}
