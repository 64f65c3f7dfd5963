/*
 * Maps text offsets to cursor x positions in an android.text.Layout. The upstream flag chooses
 * which line owns an offset at a soft wrap. findLine picks the line. horizontal then asks the
 * layout for the position, or returns the end edge of the line above when the offset was moved up
 * to it.
 */
package unnamed

import android.text.Layout

/** Cursor positions in a text layout; an upstream offset on a wrap point belongs to the end of the line above. */
class LineSource(@JvmField val layout: Layout) {
    fun lineEnd(line: Int) = layout.getLineEnd(line)

    /** The primary cursor's horizontal position at [offset]. */
    fun lineWidth(offset: Int, upstream: Boolean) = horizontal(offset, upstream, true)

    /** The secondary cursor's horizontal position at [offset]. */
    fun lineOffset(offset: Int, upstream: Boolean) = horizontal(offset, upstream, false)

    private fun horizontal(offset: Int, upstream: Boolean, primary: Boolean): Float {
        val line = LayoutUtils.findLine(layout, offset, upstream)
        if (line != layout.getLineForOffset(offset)) {
            // An offset that was moved up sits at the end of the line above: on its right edge for
            // left-to-right text, and on its left edge for right-to-left text.
            return if (layout.getParagraphDirection(line) == Layout.DIR_RIGHT_TO_LEFT) layout.getLineLeft(line) else layout.getLineRight(line)
        }
        return if (primary) layout.getPrimaryHorizontal(offset) else layout.getSecondaryHorizontal(offset)
    }
}

object LayoutUtils {
    /** The line of [offset]; upstream, an offset on a line's start belongs to the line above. */
    fun findLine(layout: Layout, offset: Int, upstream: Boolean): Int {
        val line = layout.getLineForOffset(offset)
        return if (upstream && line > 0 && offset == layout.getLineStart(line)) line - 1 else line
    }
}

interface FloatHandler {
    suspend fun handle(f: Float): Number
}
