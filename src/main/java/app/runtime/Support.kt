package app.runtime

import androidx.camera.core.u0_2

/** A name and its annotations by annotation type. */
data class AnnotatedKey(val name: String, val annotations: Map<*, *>)

object UseCaseUtils {
    /** The capture types a use case streams for. */
    @JvmStatic
    fun captureTypes(useCase: u0_2): List<Int> = listOf(useCase.g.v())
}
