/*
 * Tests TaggedDispatcher as a registry of pending task completions and as a result notifier. The
 * registry's secondary map holds each TaskCompletion with a flag. failListeners fails the flagged
 * ones, or every one when asked, with an ApiException carrying the given status code. A completion
 * listener removes a finished completion from that map. The notifier hands each FetchResult to the
 * callback only once the main looper runs.
 */
package app.runtime

import android.os.Looper
import callbacks.ResultCallback
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import results.CallbackExecutor
import results.FetchResult
import tasks.TaskCompletion

@RunWith(RobolectricTestRunner::class)
class TaskTest {
    @Test
    fun failListenersFailsMarkedCompletionsOrAll() {
        val registry = TaggedDispatcher(11)
        val marked = TaskCompletion()
        val unmarked = TaskCompletion()
        val completions = registry.secondary as MutableMap<Any?, Any?>
        completions[marked] = true
        completions[unmarked] = false
        // With false only the completion flagged true is failed, and the unflagged one stays
        // incomplete.
        registry.failListeners(false, Status(13))
        assertEquals(13, (marked.task.exception as ApiException).statusCode)
        assertFalse(unmarked.task.isComplete)
        // With true the unflagged one is failed as well, here carrying status 8.
        registry.failListeners(true, Status(8))
        assertEquals(8, (unmarked.task.exception as ApiException).statusCode)
    }

    @Test
    fun finishedCompletionLeavesTheRegistry() {
        val registry = TaggedDispatcher(11)
        val completion = TaskCompletion()
        (registry.secondary as MutableMap<Any?, Any?>)[completion] = true
        // The listener built over the registry and this completion takes the completion out of the
        // map once its task finishes.
        completion.task.addOnCompleteListener(TaggedDispatcher(0, registry, completion))
        completion.setError(Exception("done"))
        assertTrue((registry.secondary as Map<*, *>).isEmpty())
    }

    @Test
    fun resultsReachTheCallbackOnItsExecutor() {
        val heard = ArrayList<Any?>()
        val notifier = TaggedDispatcher(0, CallbackExecutor(), object : ResultCallback {
            override fun onResult(value: Any?) { heard.add(value) }
            override fun onFailure(code: Int) { heard.add(code) }
        })
        // Code 0 delivers the value to onResult, while code 7 reaches onFailure with that code.
        notifier.notifyResult(FetchResult(0, "value"))
        notifier.notifyResult(FetchResult(7, null))
        // Nothing has arrived yet because delivery is posted to the callback's executor, which
        // runs on the main looper only when it is idled.
        assertTrue(heard.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("value", 7), heard)
    }
}
