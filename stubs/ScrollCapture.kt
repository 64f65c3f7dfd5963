// Stands in for a scroll capture callback's suspending capture step (no served package has one):
// ScrollCapture.capture draws the requested part of a view into the session's surface and gives back the part it
// drew; IntRect = an integer rect, toAndroidRect = its conversion to android.graphics.Rect.
package unnamed

import android.graphics.Rect
import android.view.ScrollCaptureSession
import android.view.View
import kotlin.coroutines.Continuation

class IntRect(@JvmField val left: Int, @JvmField val top: Int, @JvmField val right: Int, @JvmField val bottom: Int)

fun toAndroidRect(rect: IntRect?) = if (rect == null) Rect() else Rect(rect.left, rect.top, rect.right, rect.bottom)

class ScrollCapture(private val view: View) {
    // Never suspends, so the continuation is not used.
    fun capture(session: ScrollCaptureSession?, rect: IntRect, cont: Continuation<Any?>): Any? {
        val drawn = Rect(rect.left, rect.top, rect.right, rect.bottom)
        if (!drawn.intersect(0, 0, view.width, view.height)) return IntRect(0, 0, 0, 0)
        val surface = session?.surface
        surface?.lockCanvas(null)?.let { canvas ->
            canvas.translate(-drawn.left.toFloat(), -drawn.top.toFloat())
            view.draw(canvas)
            surface.unlockCanvasAndPost(canvas)
        }
        return IntRect(drawn.left, drawn.top, drawn.right, drawn.bottom)
    }
}
