// Stands in for a scroll capture callback's suspending capture step (no served package has one): eu.a draws the
// requested part of a view into the session's surface and gives back the part it drew; sy0 = an integer rect,
// ky0.H = its conversion to android.graphics.Rect.
package unnamed

import android.graphics.Rect
import android.view.ScrollCaptureSession
import android.view.View
import kotlin.coroutines.Continuation

class sy0(@JvmField val left: Int, @JvmField val top: Int, @JvmField val right: Int, @JvmField val bottom: Int)

object ky0 {
    fun H(rect: sy0?) = if (rect == null) Rect() else Rect(rect.left, rect.top, rect.right, rect.bottom)
}

class eu(private val view: View) {
    // Never suspends, so the continuation is not used.
    fun a(session: ScrollCaptureSession?, rect: sy0, cont: Continuation<Any?>): Any? {
        val drawn = Rect(rect.left, rect.top, rect.right, rect.bottom)
        if (!drawn.intersect(0, 0, view.width, view.height)) return sy0(0, 0, 0, 0)
        val surface = session?.surface
        surface?.lockCanvas(null)?.let { canvas ->
            canvas.translate(-drawn.left.toFloat(), -drawn.top.toFloat())
            view.draw(canvas)
            surface.unlockCanvasAndPost(canvas)
        }
        return sy0(drawn.left, drawn.top, drawn.right, drawn.bottom)
    }
}
