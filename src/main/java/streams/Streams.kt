package streams

import android.util.Range
import androidx.camera.camera2.internal.Camera2UseCaseConfigFactory
import androidx.camera.core.UseCase
import androidx.camera.core.impl.StreamSpec
import androidx.camera.core.impl.UseCaseConfig
import androidx.camera.core.impl.UseCaseConfigFactory
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.internal.ObjectConstructor
import java.util.ArrayDeque
import java.util.LinkedHashSet
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap

/** A use case's extended config and its camera default config. */
class ConfigPair(@JvmField val first: UseCaseConfig?, @JvmField val second: UseCaseConfig?)

/** The stream spec of each use case and the highest frame rate they allow together. */
class StreamSpecResult(@JvmField val maxFrameRate: Int, @JvmField val specs: Map<Any?, Any?>)

object UseCaseConfigs {
    /** Config key of the stabilization mode; 2 is on. */
    @JvmField val STABILIZATION_MODE = "camerax.core.useCase.stabilizationMode"

    /**
     * Each use case's configs from the two factories, by its capture type; a specified target frame
     * rate goes into the default config.
     */
    @JvmStatic
    fun computeConfigs(useCases: List<UseCase>, extendedFactory: UseCaseConfigFactory, defaultFactory: Camera2UseCaseConfigFactory, targetFrameRate: Range<*>): Map<UseCase, ConfigPair> {
        // Keeps the use cases' order; a use case listed twice keeps one entry, the last.
        val configs = LinkedHashMap<UseCase, ConfigPair>()
        for (useCase in useCases) {
            // Both factories are asked by this one capture type.
            val captureType = useCase.currentConfig.captureType()
            var defaultConfig = defaultFactory.config(captureType)
            // Compared by equals with the unspecified range; any other range replaces the default
            // config's target frame rate.
            if (targetFrameRate != StreamSpec.FRAME_RATE_RANGE_UNSPECIFIED) {
                // Copies the options first, so the factory's config is not changed; a null default
                // yields a config holding only the frame rate.
                defaultConfig = UseCaseConfig(LinkedHashMap(defaultConfig?.options ?: emptyMap()).apply { put(UseCaseConfig.OPTION_TARGET_FRAME_RATE, targetFrameRate) })
            }
            configs[useCase] = ConfigPair(extendedFactory.config(captureType), defaultConfig)
        }
        return configs
    }

    /**
     * Only 2 counts as on; a missing option reads as 0.
     */
    @JvmStatic
    fun hasFeature(useCase: UseCase) = useCase.currentConfig.retrieveOption(STABILIZATION_MODE, 0) == 2
}

/** Creates the default collection or map of numbers 7 to 15. */
class DefaultCreator(private val kind: Int) : ObjectConstructor<Any?> {
    /**
     * Any kind outside 7 to 14 yields a TreeMap, so 15 does too.
     */
    override fun construct(): Any? = when (kind) {
        7 -> LinkedHashMap<Any?, Any?>()
        8 -> LinkedTreeMap<Any?, Any?>()
        9 -> TreeSet<Any?>()
        10 -> LinkedHashSet<Any?>()
        11 -> ArrayDeque<Any?>()
        12 -> ArrayList<Any?>()
        13 -> ConcurrentSkipListMap<Any?, Any?>()
        14 -> ConcurrentHashMap<Any?, Any?>()
        else -> TreeMap<Any?, Any?>()
    }
}
