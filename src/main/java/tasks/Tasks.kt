package tasks

/** Hears that a task finished. */
interface CompletionListener {
    fun onComplete(task: Task)
}

/** The result of asynchronous work: complete once its completion sets an error. */
class Task {
    private val listeners = ArrayList<CompletionListener>()
    @JvmField var isComplete = false
    @JvmField var exception: Exception? = null

    fun addOnCompleteListener(listener: CompletionListener) = apply {
        // The completeness check and registration share the lock, so a listener is either stored
        // or called now, never lost.
        val completeNow = synchronized(this) { isComplete.also { if (!it) listeners.add(listener) } }
        // Called outside the lock, on the registering thread.
        if (completeNow) listener.onComplete(this)
    }

    /** The first error completes the task; later ones are ignored. */
    internal fun complete(error: Exception) {
        val toTell = synchronized(this) {
            if (isComplete) return
            exception = error
            isComplete = true
            // Copied and cleared under the lock; each listener then runs once, outside it.
            ArrayList(listeners).also { listeners.clear() }
        }
        for (listener in toTell) listener.onComplete(this)
    }
}

/** The side of a task that completes it. */
class TaskCompletion {
    @JvmField val task = Task()

    fun setError(e: Exception) = task.complete(e)
}
