package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Reports the press position, waits for the release and then reports whether it happened.
class PressHandlerBlock(
    @JvmField val scope: CoroutineScope,
    @JvmField val pressState: PressState
) : suspend (PressScope, PointerPosition) -> Unit {

    override suspend fun invoke(pressScope: PressScope, position: PointerPosition) {
        // Reported in its own coroutine so waiting for the release starts at once.
        scope.launch(block = OffsetBlock(pressState, position, null))
        val released = pressScope.awaitRelease()
        // Launched only after awaitRelease returns.
        scope.launch(block = CoroutineBlock(pressState, released, null))
    }
}
