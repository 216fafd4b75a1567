package app.runtime

import androidx.camera.core.UseCase

/** A name and its annotations by annotation type. */
data class AnnotatedKey(val name: String, val annotations: Map<*, *>)

/**
 * Each use case yields exactly one capture type, from its current config.
 */
object UseCaseUtils {
    /** The capture types a use case streams for. */
    @JvmStatic
    fun captureTypes(useCase: UseCase): List<Int> = listOf(useCase.currentConfig.captureType())
}
