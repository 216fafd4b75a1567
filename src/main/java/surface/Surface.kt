package surface

import androidx.camera.core.ProcessingException

/** The target bits of a node's output. */
class OutputTarget(@JvmField val target: Int)

/** What a node hands to its processor. */
class ProcessorInput

fun interface ProcessorWrapper {
    @Throws(ProcessingException::class)
    fun sendOutput(input: ProcessorInput)
}

/**
 * Same shape as ProcessorWrapper but a distinct type, so one can't stand for the other.
 */
fun interface DualProcessorWrapper {
    @Throws(ProcessingException::class)
    fun sendOutput(input: ProcessorInput)
}
