/*
 * A StateFlow holds the latest connection flag, so publishing an unchanged value emits nothing
 * new.
 */
package unnamed

import kotlinx.coroutines.flow.MutableStateFlow

// Publishes whether the device socket is up.
class ResultChannel {
    val connected = MutableStateFlow(false)

    fun publish(connected: Boolean) {
        this.connected.value = connected
    }
}
