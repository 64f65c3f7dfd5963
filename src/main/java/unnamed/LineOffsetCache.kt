/*
 * Memoises one float from a line source under a single integer key, so repeated queries for the
 * same line and mode skip recomputation. The constructor decides which method can work: lineOffset
 * casts source to LineSource, and accumulate casts it to FloatHandler.
 */
package unnamed

class LineOffsetCache {
    var cachedKey: Int
    var cachedValue: Float = 0.0f

    val source: Any

    constructor(source: LineSource) {
        this.source = source
        // Starts at -1, so the first lookup with a non-negative line never hits.
        this.cachedKey = -1
    }

    constructor(cachedKey: Int, source: FloatHandler) {
        this.cachedKey = cachedKey
        this.source = source
    }

    fun lineOffset(line: Int, atLineStart: Boolean, store: Boolean, useFirst: Boolean): Float {

        val src = this.source as LineSource

        // Stays 0 unless atLineStart; then it is 1 when line equals the start or end of its
        // resolved line.
        var boundaryBit = 0
        if (atLineStart) {
            val resolvedLine = LayoutUtils.findLine(src.layout, line, atLineStart)
            val lineStart = src.layout.getLineStart(resolvedLine)
            val lineEnd = src.lineEnd(resolvedLine)
            if (line != lineStart && line != lineEnd) {
                boundaryBit = 0
            } else {
                boundaryBit = 1
            }
        }

        // Four cache slots per line: which measurement, and whether the line sits on a boundary.
        val base = line * 4
        val subIndex = if (useFirst) {
            if (boundaryBit != 0) 0 else 1
        } else {
            if (boundaryBit != 0) 2 else 3
        }
        val cacheKey = base + subIndex

        if (this.cachedKey == cacheKey) {

            return this.cachedValue
        }

        val value = if (useFirst) {
            src.lineWidth(line, atLineStart)
        } else {
            src.lineOffset(line, atLineStart)
        }

        // With store false the value is returned but the cached pair is left as it was.
        if (store) {

            this.cachedKey = cacheKey
            this.cachedValue = value
        }
        return value
    }

    suspend fun accumulate(f: Float) {
        val s = this.source as FloatHandler
        val delta = s.handle(f).toFloat()
        // Only the value changes; cachedKey stays, so later hits return the accumulated sum.
        this.cachedValue = this.cachedValue + delta
    }
}
