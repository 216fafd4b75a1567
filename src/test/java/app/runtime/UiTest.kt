/*
 * Drives TaggedDispatcher in its UI roles under Robolectric: wrapping an action-mode callback for
 * an ActivityDelegate, attaching emoji handling to EditTexts, deleting a whole emoji span on a key
 * press, and checking whether glyphs can be rendered. Events from the wrapped callback, the
 * delegate's callbacks and window insets go into one list so their order can be asserted. The main
 * looper is idled for three seconds after steps that post work or start animations.
 */
package app.runtime

import actionmode.Mode
import actionmode.ModeCallback
import android.app.Activity
import android.os.Looper
import android.text.Selection
import android.text.TextPaint
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.PopupWindow
import com.google.android.gms.internal.mlkit_common.o_2
import delegate.ActivityDelegate
import delegate.AppCallbacks
import emoji.EmojiSpan
import emoji.GlyphChecker
import emoji.GlyphInfo
import emojiedit.EditableFactory
import menu.MenuModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import util.MetadataSource
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UiTest {
    /**
     * A fully set-up activity gives the delegate a real window and decor view.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = ArrayList<Any?>()

    private inner class Wrapped : ModeCallback {
        override fun onCreateMode(mode: Mode, menu: MenuModel) = true
        override fun onPrepareMode(mode: Mode, menu: MenuModel) = false
        override fun onItemClicked(mode: Mode, menuItem: MenuItem) = true
        override fun onDestroyMode(mode: Mode) { events.add("destroy") }
    }

    private fun delegate() = ActivityDelegate(activity, object : AppCallbacks {
        override fun onSupportActionModeFinished(mode: Mode?) { events.add(mode) }
    })

    /**
     * Three seconds of looper time also covers the 2000 ms delayed post used below.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    @Test
    fun actionModeReturnsWrappedAnswersAndFinishes() {
        val mode = Mode()
        val delegate = delegate()
        val decor = delegate.window.decorView
        // The wrapper passes the create, prepare and item-click answers through from Wrapped and
        // adds its own teardown in onDestroyMode.
        val wrapper = TaggedDispatcher(0, delegate, Wrapped())
        delegate.actionMode = mode
        delegate.actionModePopup = PopupWindow(View(activity))
        idle()
        decor.setOnApplyWindowInsetsListener { _, insets -> events.add("insets"); insets }
        assertTrue(wrapper.onCreateMode(mode, MenuModel()))
        assertFalse(wrapper.onPrepareMode(mode, MenuModel()))
        assertTrue(wrapper.onItemClicked(mode, ReflectionHelpers.createNullProxy(MenuItem::class.java)))
        idle()
        // onDestroyMode must keep this pending post from showing the popup: after idling past its
        // delay the popup is still not showing.
        decor.postDelayed(delegate.showActionModePopup, 2000)
        wrapper.onDestroyMode(mode)
        idle()
        // The order shows one insets pass before teardown, then Wrapped's onDestroyMode, then the
        // delegate's finished callback with the mode, then another insets pass.
        assertEquals(listOf("insets", "destroy", mode, "insets"), events)
        // Teardown clears the delegate's action mode.
        assertNull(delegate.actionMode)
        assertFalse(delegate.actionModePopup!!.isShowing)
    }

    @Test
    fun actionModeViewFadesOutAndHides() {
        val delegate = delegate()
        val view = View(activity)
        activity.setContentView(view)
        delegate.actionModeView = view
        TaggedDispatcher(0, delegate, Wrapped()).onDestroyMode(Mode())
        idle()
        // With an action-mode view instead of a popup, teardown fades the view to alpha 0, sets it
        // GONE and clears the fade animator.
        assertEquals(0f, view.alpha, 0f)
        assertEquals(View.GONE, view.visibility)
        assertNull(delegate.fadeAnimator)
    }

    /**
     * Building a TaggedDispatcher over each EditText installs the emoji handling. The first field
     * then gets "a", one surrogate-pair emoji and "b": four chars with the emoji at indices 1 to
     * 3.
     */
    private fun typed(vararg editTexts: EditText) = editTexts.onEach { TaggedDispatcher(it) }[0].run {
        setText("a\uD83D\uDE00b")
        text
    }

    @Test
    fun typedEmojiGetsSpanAndFactoryIsShared() {
        val second = EditText(activity)
        val text = typed(EditText(activity), second)
        val span = text.getSpans(0, text.length, EmojiSpan::class.java).single()
        assertEquals(listOf(1, 3), listOf(text.getSpanStart(span), text.getSpanEnd(span)))
        // The second EditText uses the same shared EditableFactory instance.
        assertSame(EditableFactory.instance, ReflectionHelpers.getField(second, "mEditableFactory"))
    }

    private fun delete(start: Int, end: Int, key: Int, meta: Int = 0): String {
        val text = typed(EditText(activity))
        Selection.setSelection(text, start, end)
        val event = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0, meta)
        // The flag tells deleteSpanAtSelection whether the key deletes forward, and the result and
        // the remaining text are joined into one string.
        return "${TaggedDispatcher.deleteSpanAtSelection(text, event, key == KeyEvent.KEYCODE_FORWARD_DEL)} $text"
    }

    @Test
    fun deletesWholeEmojiOnlyAtACollapsedCaret() {
        // Backspace right after the emoji, forward delete right before it and backspace between
        // its two surrogates each remove the whole span, leaving "ab".
        assertEquals("true ab", delete(3, 3, KeyEvent.KEYCODE_DEL))
        assertEquals("true ab", delete(1, 1, KeyEvent.KEYCODE_FORWARD_DEL))
        assertEquals("true ab", delete(2, 2, KeyEvent.KEYCODE_DEL))
        val kept = "false a\uD83D\uDE00b"
        // Nothing is deleted with Shift held, with a non-empty selection, or with the caret at 0
        // where nothing precedes it.
        assertEquals(kept, delete(3, 3, KeyEvent.KEYCODE_DEL, KeyEvent.META_SHIFT_ON))
        assertEquals(kept, delete(1, 3, KeyEvent.KEYCODE_DEL))
        assertEquals(kept, delete(0, 0, KeyEvent.KEYCODE_DEL))
    }

    /**
     * Counts hasGlyph calls so the test can see whether an answer was reused.
     */
    private class CountingPaint : TextPaint() {
        var calls = 0
        override fun hasGlyph(string: String): Boolean {
            calls++
            return super.hasGlyph(string)
        }
    }

    // A flatbuffer table at 4 whose vtable (size 4) has no field at offset 8.
    private fun glyphInfo() = GlyphInfo(GlyphInfo.Metadata(
        ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort(0, 4).putShort(2, 4).putInt(4, 4), 4))

    /**
     * The checker gets an empty MetadataSource and a GlyphChecker over the given paint.
     */
    private fun checker(paint: TextPaint) = TaggedDispatcher(object : MetadataSource {}, o_2(), GlyphChecker(paint))

    @Test
    fun legacyGlyphAnswerIsKeptAndAskedOnce() {
        val paint = CountingPaint()
        val info = glyphInfo()
        val checker = checker(paint)
        // Both calls return false, and afterwards renderState is 1 while hasGlyph has run once, so
        // the second call reused the stored answer.
        repeat(2) { assertFalse(checker.canRenderGlyphs("\uD83D\uDE00", 0, 2, info)) }
        assertEquals(listOf(1, 1), listOf(info.renderState, paint.calls))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun nativeGraphicsRendersPlainLetter() {
        val info = glyphInfo()
        // With native graphics the paint reports a glyph for "a", so the check passes and
        // renderState becomes 2.
        assertTrue(checker(TextPaint()).canRenderGlyphs("a", 0, 1, info))
        assertEquals(2, info.renderState)
    }
}
