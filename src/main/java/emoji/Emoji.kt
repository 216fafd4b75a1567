package emoji

import android.text.TextPaint
import java.nio.ByteBuffer

/** Marks the text of one emoji. */
class EmojiSpan

/** Asks a paint whether it has a glyph. */
class GlyphChecker(@JvmField val paint: TextPaint) {
    companion object {
        @JvmField val BUILDER = ThreadLocal<StringBuilder>()
    }
}

/** An emoji's metadata table and whether it renders: 0 unchecked, 1 no, 2 yes. */
class GlyphInfo(private val metadata: Metadata) {
    @JvmField var renderState = 0

    fun metadata() = metadata

    /** A flatbuffer table of buffer [x] at position [c]. */
    class Metadata(@JvmField val x: ByteBuffer, @JvmField val c: Int) {
        /** The offset of the field at [vtableOffset] in the table's vtable, 0 when absent. */
        fun b(vtableOffset: Int): Int {
            val vtable = c - x.getInt(c)
            return if (vtableOffset < x.getShort(vtable)) x.getShort(vtable + vtableOffset).toInt() else 0
        }
    }
}
