// Stand-in for the camera library's core package (not served by any registry): the processing
// exception and a use case with its config and stream spec.
package androidx.camera.core

import androidx.camera.core.impl.E0_2
import androidx.camera.core.impl.StreamSpec
import androidx.camera.core.impl.x_2

class ProcessingException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)

/** A use case: its own config [g] and, once attached, its stream spec [h]. */
open class u0_2(@JvmField var g: E0_2, @JvmField var h: StreamSpec? = null) {
    /** Merges the configs: the use case's own options over the extended ones over the defaults. */
    fun n(cameraInfo: x_2, extendedConfig: E0_2?, defaultConfig: E0_2?): E0_2 {
        val merged = LinkedHashMap<Any?, Any?>()
        defaultConfig?.let { merged.putAll(it.options) }
        extendedConfig?.let { merged.putAll(it.options) }
        merged.putAll(g.options)
        return E0_2(merged)
    }
}
