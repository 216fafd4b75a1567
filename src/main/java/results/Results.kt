package results

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/** A fetch's status [code] (0 for success) and its [value]. */
class FetchResult(@JvmField val code: Int, @JvmField val value: Any?)

/** Runs result callbacks on the main thread. */
class CallbackExecutor : Executor {
    private val handler = Handler(Looper.getMainLooper())

    override fun execute(command: Runnable) {
        // Returns at once; the command runs later on the main looper.
        handler.post(command)
    }
}
