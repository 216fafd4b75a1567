// Stand-in for the camera library's core.impl.utils.executor package (not served by any registry).
package androidx.camera.core.impl.utils.executor

import java.util.concurrent.Executor

/** An Executor that runs its tasks on the given one. */
class DelegatingExecutor(private val delegate: Executor) : Executor {
    override fun execute(command: Runnable) = delegate.execute(command)
}
