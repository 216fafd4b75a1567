package callbacks

/** Hears the outcome of a fetch: its value, or the failure code. */
interface ResultCallback {
    fun onResult(value: Any?)
    /**
     * Gets the failure code; FailureTask passes it through unchanged.
     */
    fun onFailure(code: Int)
}
