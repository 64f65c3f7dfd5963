package unnamed

import kotlinx.coroutines.CoroutineScope

// Runs press detection on the given input scope with the captured handlers.
class PressGestureBlock(
    @JvmField val scope: CoroutineScope,
    @JvmField val pressScope: PressScope,
    @JvmField val onPress: suspend (PressScope, PointerPosition) -> Unit,
    @JvmField val callback: GestureCallback
) : suspend (GestureInputScope) -> Unit {

    /**
     * The captured values are passed straight to detectPressGestures.
     */
    override suspend fun invoke(inputScope: GestureInputScope) {
        detectPressGestures(inputScope, scope, pressScope, onPress, callback)
    }
}
