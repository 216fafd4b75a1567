package emojiedit

import android.text.Editable
import android.text.Spannable
import android.text.TextWatcher
import android.widget.EditText
import emoji.EmojiSpan

/** The editable factory shared by every emoji EditText. */
class EditableFactory : Editable.Factory() {
    companion object {
        @JvmField @Volatile var instance: EditableFactory? = null
        @JvmField val lock = Any()
        @JvmField var watcherClass: Class<*>? = null
    }
}

/** Puts an EmojiSpan over each emoji typed into the EditText. */
class EmojiTextWatcher(private val editText: EditText) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        val text = s as? Spannable ?: return
        var i = start
        while (i < start + count) {
            val codePoint = Character.codePointAt(text, i)
            var end = i + Character.charCount(codePoint)
            if (isEmoji(codePoint)) {
                // The length check keeps the lookahead in bounds when the emoji ends the text.
                if (end < text.length && text[end] == '\uFE0F') end++
                text.setSpan(EmojiSpan(), i, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            i = end
        }
    }

    override fun afterTextChanged(s: Editable) {}

    private fun isEmoji(codePoint: Int) = codePoint in 0x1F000..0x1FAFF || codePoint in 0x2600..0x27BF
}
