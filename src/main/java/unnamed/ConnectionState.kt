/*
 * recordFailure raises the count atomically, so connection code on any thread can call it without
 * a lock.
 */
package unnamed

import java.util.concurrent.atomic.AtomicInteger

// Counts lost connections and failed connection attempts.
class ConnectionState {
    val failures = AtomicInteger()

    fun recordFailure() {
        failures.incrementAndGet()
    }
}
