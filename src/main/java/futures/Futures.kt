package futures

import callbacks.ResultCallback

/** Hands a failure [code] to the callback. */
class FailureTask(private val callback: ResultCallback, private val code: Int) : Runnable {
    /**
     * A Runnable, so the executor that runs it picks the thread for onFailure.
     */
    override fun run() = callback.onFailure(code)
}

interface FutureCallback<T> {
    fun onSuccess(result: T)
    fun onFailure(e: Throwable)
}
