package nodes

import surface.DualProcessorWrapper

/** A node that sends two inputs to one processor. */
class DualProcessorNode(@JvmField val processor: DualProcessorWrapper)
