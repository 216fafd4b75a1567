// Stand-in for the camera library's core package (not served by any registry): the processing
// exception and a use case with its config and stream spec.
package androidx.camera.core

import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.impl.StreamSpec
import androidx.camera.core.impl.UseCaseConfig

class ProcessingException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)

/** A use case: its own config and, once attached, its stream spec. */
open class UseCase(@JvmField var currentConfig: UseCaseConfig, @JvmField var attachedStreamSpec: StreamSpec? = null) {
    /** Merges the configs: the use case's own options over the extended ones over the defaults. */
    fun mergeConfigs(cameraInfo: CameraInfoInternal, extendedConfig: UseCaseConfig?, defaultConfig: UseCaseConfig?): UseCaseConfig {
        val merged = LinkedHashMap<Any?, Any?>()
        defaultConfig?.let { merged.putAll(it.options) }
        extendedConfig?.let { merged.putAll(it.options) }
        merged.putAll(currentConfig.options)
        return UseCaseConfig(merged)
    }
}
