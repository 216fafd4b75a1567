package emoji

import android.text.TextPaint
import java.nio.ByteBuffer

/** Marks the text of one emoji. */
class EmojiSpan

/** Asks a paint whether it has a glyph. */
class GlyphChecker(@JvmField val paint: TextPaint) {
    companion object {
        /**
         * ThreadLocal starts empty, so each thread sets its own builder.
         */
        @JvmField val BUILDER = ThreadLocal<StringBuilder>()
    }
}

/** An emoji's metadata table and whether it renders: 0 unchecked, 1 no, 2 yes. */
class GlyphInfo(private val metadata: Metadata) {
    /**
     * Stays 0 until a check records 1 or 2.
     */
    @JvmField var renderState = 0

    fun metadata() = metadata

    /** A flatbuffer table of [buffer] at [position]. */
    class Metadata(@JvmField val buffer: ByteBuffer, @JvmField val position: Int) {
        /** The offset of the field at [vtableOffset] in the table's vtable, 0 when absent. */
        fun fieldOffset(vtableOffset: Int): Int {
            // A table starts with a signed offset back to its vtable: table at 100 storing 20 puts
            // the vtable at 80.
            val vtable = position - buffer.getInt(position)
            // The vtable's first short is its size; offsets past it mean the field is absent.
            return if (vtableOffset < buffer.getShort(vtable)) buffer.getShort(vtable + vtableOffset).toInt() else 0
        }
    }
}
