package sync

/** Work that runs as one unit. */
interface CriticalSection<T> {
    /**
     * Returns the result of the unit of work.
     */
    fun execute(): T
}
