/*
 * Tests, under Robolectric, a TaggedDispatcher used for camera access: reading characteristics,
 * opening a camera, availability callbacks and capture session calls. A shadowed CameraManager and
 * a fake session record what reaches the platform. A DelegatingExecutor queues callbacks in tasks,
 * so each test runs them by hand and checks their order. seen collects whatever the callbacks
 * report.
 */
package app.runtime

import android.hardware.camera2.*
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.os.*
import android.view.Surface
import androidx.camera.camera2.internal.compat.*
import androidx.camera.core.impl.utils.executor.DelegatingExecutor
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.annotation.*
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class CameraCompatTest {
    // Makes camera id "off" fail as disabled so the exception conversion can be checked. Other ids
    // go to the normal shadow.
    @Implements(CameraManager::class)
    class Disabled : ShadowCameraManager() {
        @Implementation
        override fun getCameraCharacteristics(id: String) =
            if (id == "off") throw CameraAccessException(CameraAccessException.CAMERA_DISABLED) else super.getCameraCharacteristics(id)
    }

    // Reports call n as aborted sequence n.
    class Session : CameraCaptureSession() {
        val calls = ArrayList<Any>()
        /**
         * The request is appended before reporting, so size is the 1-based call number. That
         * number is both reported and returned, and the test compares the two.
         */
        fun record(r: Any, c: CaptureCallback, h: Handler?) = calls.run {
            add(r to h)
            c.onCaptureSequenceAborted(this@Session, size)
            size
        }
        override fun setRepeatingRequest(r: CaptureRequest, c: CaptureCallback, h: Handler?) = record(r, c, h)
        override fun setRepeatingBurst(r: List<CaptureRequest>, c: CaptureCallback, h: Handler?) = record(r, c, h)
        override fun captureBurst(r: List<CaptureRequest>, c: CaptureCallback, h: Handler?) = record(r, c, h)
        override fun capture(r: CaptureRequest, c: CaptureCallback, h: Handler?) = TODO()
        override fun getDevice() = TODO()
        override fun prepare(s: Surface) = TODO()
        override fun prepare(n: Int, s: Surface) = TODO()
        override fun tearDown(s: Surface) = TODO()
        override fun finalizeOutputConfigurations(o: List<android.hardware.camera2.params.OutputConfiguration>) = TODO()
        override fun stopRepeating() = TODO()
        override fun abortCaptures() = TODO()
        override fun isReprocessable() = false
        override fun getInputSurface() = null
        override fun close() {}
    }

    val handler = Handler(Looper.getMainLooper())
    // Wraps the application context together with a nested dispatcher that holds the main handler.
    // The next line expects primary to be the CameraManager.
    val cameras = TaggedDispatcher(RuntimeEnvironment.getApplication(), TaggedDispatcher(handler))
    val manager = Shadows.shadowOf(cameras.primary as CameraManager)
    val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
    val tasks = ArrayList<Runnable>()
    val seen = ArrayList<Any>()
    // Queues each command instead of running it, so the tests decide when callbacks run.
    val executor = DelegatingExecutor { tasks.add(it) }

    // Registers camera 0 and opens it, then idles the main looper so the open completes. It then
    // runs the first queued task, which must deliver onOpened, and returns the device that task
    // reported.
    fun open(): CameraDevice {
        manager.addCamera("0", chars)
        cameras.openCamera2("0", executor, object : CameraDevice.StateCallback() {
            override fun onOpened(c: CameraDevice) { seen.add(c) }
            override fun onDisconnected(c: CameraDevice) {}
            override fun onError(c: CameraDevice, e: Int) {}
        })
        ShadowLooper.idleMainLooper()
        tasks.removeAt(0).run()
        return seen.removeAt(0) as CameraDevice
    }

    @Test
    @Config(shadows = [Disabled::class])
    fun readsCharacteristics() {
        manager.addCamera("0", chars)
        assertSame(chars, cameras.getCameraCharacteristics2("0"))
        // The platform CameraAccessException is expected to arrive as the compat exception.
        assertThrows(CameraAccessExceptionCompat::class.java) { cameras.getCameraCharacteristics2("off") }
        assertTrue(cameras.getEmptySet().isEmpty())
    }

    @Test
    fun opensCameraWithStateOnExecutor() {
        assertEquals("0", open().id)
    }

    @Test
    fun forwardsAvailabilityUntilRemoved() {
        val callback = object : CameraManager.AvailabilityCallback() {
            override fun onCameraAvailable(id: String) { seen.add(id) }
        }
        // A null executor is rejected with this exact message.
        assertEquals("executor was null", assertThrows(IllegalArgumentException::class.java) {
            cameras.addAvailabilityCallback(null, callback)
        }.message)
        // The callback is registered twice. Adding camera 0 must still give exactly one delivery:
        // one task runs, seen holds one id, and no task is left at the end.
        repeat(2) { cameras.addAvailabilityCallback(executor, callback) }
        manager.addCamera("0", chars)
        tasks.removeAt(0).run()
        assertEquals(listOf("0"), seen)
        // After removal, adding camera 1 must queue nothing.
        cameras.removeAvailabilityCallback(callback)
        manager.addCamera("1", chars)
        assertTrue(tasks.isEmpty())
    }

    @Test
    fun sessionGetsForwarderAndHandler() {
        val request = open().createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).build()
        val burst = listOf(request)
        val session = Session()
        val compat = TaggedDispatcher(session, HandlerHolder(handler))
        val callback = object : CaptureCallback() {
            override fun onCaptureSequenceAborted(s: CameraCaptureSession, id: Int) { seen.add(id) }
        }
        // Each return is the fake's 1-based count. The abort callbacks go through executor, so
        // seen stays empty until the three tasks run.
        assertEquals(1, compat.startRepeatingRequest(request, executor, callback))
        assertEquals(2, compat.startRepeatingBurst(burst, executor, callback))
        assertEquals(3, compat.captureBurst2(burst, executor, callback))
        // The session receives the original requests together with the HandlerHolder's handler.
        assertEquals(listOf(request to handler, burst to handler, burst to handler), session.calls)
        repeat(3) { tasks.removeAt(0).run() }
        assertEquals(listOf(1, 2, 3), seen)
    }
}
