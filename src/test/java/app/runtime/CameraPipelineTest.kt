/*
 * Tests TaggedDispatcher in three roles: as a stream binder, as processor-node callbacks and as a
 * holder of device quirks. The binding tests use camera 0 with a 4000x3000 sensor and three
 * supported sizes for format 0x22. Its surface table caps that format at 1600x1200 and jpeg at
 * 4000x3000. Each binding requests a 15 to 20 frame range. The callback tests share one checker
 * that compares the messages and throwables logged under each node's tag.
 */
package app.runtime

import android.graphics.Rect
import android.util.Range
import android.util.Size
import androidx.camera.camera2.internal.Camera2DeviceSurfaceManager
import androidx.camera.camera2.internal.Camera2UseCaseConfigFactory
import androidx.camera.camera2.internal.SupportedSurfaceCombination
import androidx.camera.core.ProcessingException
import androidx.camera.core.UseCase
import androidx.camera.core.impl.CameraConfig
import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.impl.StreamSpec
import androidx.camera.core.impl.UseCaseConfig
import nodes.DualProcessorNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import surface.OutputTarget
import surface.ProcessorInput
import util.Formatter
import java.util.concurrent.CancellationException

@RunWith(RobolectricTestRunner::class)
class CameraPipelineTest {
    private val jpeg = 0x100
    private val camera = CameraInfoInternal("0", Rect(0, 0, 4000, 3000),
        mapOf(0x22 to listOf(Size(1280, 720), Size(4032, 3024), Size(1920, 1080))))
    private val table = Camera2DeviceSurfaceManager(mapOf("0" to SupportedSurfaceCombination(mapOf(0x22 to Size(1600, 1200), jpeg to Size(4000, 3000)), 30)))
    private val binder = TaggedDispatcher(0, table, Camera2UseCaseConfigFactory())

    /**
     * An already attached use case with jpeg input and the stream spec it was given, which may be
     * null.
     */
    private fun attached(spec: StreamSpec?) = UseCase(UseCaseConfig(mapOf(UseCaseConfig.INPUT_FORMAT to jpeg)), spec)

    private fun bind(new: List<UseCase>, old: List<UseCase>, info: CameraInfoInternal = camera) =
        binder.computeBindingConfig(0, info, ArrayList(new), ArrayList(old), CameraConfig(), Range(15, 20), false)

    @Test
    fun bindsNewUseCaseNextToAttachedOne() {
        val new = UseCase(UseCaseConfig())
        val old = attached(StreamSpec(Size(4000, 3000)))
        val result = bind(listOf(new), listOf(old))
        // 4032x3024 exceeds the sensor, 1920x1080 the format's maximum: the largest that fits is left.
        assertEquals(mapOf(old to StreamSpec(Size(4000, 3000)), new to StreamSpec(Size(1280, 720))), result.specs)
        // With a new use case bound, the reported maximum equals the top of the requested 15..20
        // range.
        assertEquals(20, result.maxFrameRate)
    }

    @Test
    fun respecsAttachedSurfaceTheSelectionShrinks() {
        // The attached 4032x3024 exceeds the 4000x3000 jpeg entry, so only the size changes and
        // the other two spec fields are kept.
        val old = attached(StreamSpec(Size(4032, 3024), "HDR", "opts"))
        val result = bind(listOf(UseCase(UseCaseConfig())), listOf(old))
        assertEquals(StreamSpec(Size(4000, 3000), "HDR", "opts"), result.specs[old])
    }

    @Test
    fun bindingErrorPathsAndNoNewUseCases() {
        // An attached use case without a spec fails with this message.
        val missingSpec = runCatching { bind(emptyList(), listOf(attached(null))) }.exceptionOrNull()
        assertEquals("Attached stream spec cannot be null for already attached use cases.", missingSpec?.message)
        // Camera 1 has no entry in the surface table, so binding throws an
        // IllegalArgumentException that names the id.
        val unknown = runCatching { bind(listOf(UseCase(UseCaseConfig())), emptyList(), CameraInfoInternal("1", null, emptyMap())) }.exceptionOrNull()
        assertEquals("No such camera id in supported combination list: 1", (unknown as IllegalArgumentException).message)
        val old = attached(StreamSpec(Size(4000, 3000)))
        // With no new use cases, the attached spec passes through unchanged and the frame rate is
        // unbounded, reported as Int.MAX_VALUE.
        val result = bind(emptyList(), listOf(old))
        assertEquals(Int.MAX_VALUE, result.maxFrameRate)
        assertEquals(mapOf(old to StreamSpec(Size(4000, 3000))), result.specs)
    }

    /**
     * dispatcher builds a node from a send function and a target bitmask. A success forwards the
     * input to send, and a ProcessingException thrown by send is logged with that exception.
     * Failures are logged with a message chosen by the target and the failure.
     */
    private fun checkCallbacks(tag: String, dispatcher: (send: (ProcessorInput) -> Unit, target: Int) -> TaggedDispatcher) {
        val sent = ArrayList<ProcessorInput>()
        val input = ProcessorInput()
        dispatcher({ sent.add(it) }, 1).onSuccess(input)
        assertEquals(listOf(input), sent)
        val error = ProcessingException("boom")
        dispatcher({ throw error }, 1).onSuccess(input)
        val failure = RuntimeException("gone")
        // Target 5 appears in the message as PREVIEW|IMAGE_CAPTURE, and the failure is attached as
        // the throwable.
        dispatcher({}, 5).onFailure(failure)
        // A cancellation for target 2 logs the VideoCapture message; its throwable is not checked.
        dispatcher({}, 2).onFailure(CancellationException())
        val logs = ShadowLog.getLogsForTag(tag)
        assertEquals(listOf("Failed to send SurfaceOutput to SurfaceProcessor.",
            "Downstream node failed to provide Surface. Target: PREVIEW|IMAGE_CAPTURE",
            "Downstream VideoCapture failed to provide Surface."), logs.map { it.msg })
        assertSame(error, logs[0].throwable)
        assertSame(failure, logs[1].throwable)
    }

    /**
     * Kind 4, with a Formatter built from a ProcessorWrapper, which sets the Formatter's own kind
     * to 4.
     */
    @Test
    fun processorNodeCallbacks() = checkCallbacks("SurfaceProcessorNode") { send, target ->
        TaggedDispatcher(4, Formatter { send(it) }, OutputTarget(target))
    }

    /**
     * Kind 5, with a DualProcessorNode, logged under its own tag.
     */
    @Test
    fun dualProcessorNodeCallbacks() = checkCallbacks("DualSurfaceProcessorNode") { send, target ->
        TaggedDispatcher(5, DualProcessorNode { send(it) }, OutputTarget(target))
    }

    @Test
    fun quirksFollowTheDevice() {
        assertNull(TaggedDispatcher(0).primary)
        assertNull(TaggedDispatcher(0).secondary)
        // Each TaggedDispatcher(0) reads the build when it is constructed, so changing ShadowBuild
        // between constructions changes what it holds.
        ShadowBuild.setBrand("google")
        ShadowBuild.setModel("Pixel 5")
        assertNotNull(TaggedDispatcher(0).primary)
        ShadowBuild.setBrand("motorola")
        ShadowBuild.setModel("moto e20")
        // This device sets only secondary, so primary and secondary follow different device
        // checks.
        val quirks = TaggedDispatcher(0)
        assertNull(quirks.primary)
        assertNotNull(quirks.secondary)
    }
}
