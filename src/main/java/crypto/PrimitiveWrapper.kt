package crypto

/** Wraps primitives of input class P into one primitive of class Q. */
interface PrimitiveWrapper<P, Q> {
    /**
     * The test expects a second, different wrapper for the same input class rejected.
     */
    fun inputClass(): Class<P>
}
