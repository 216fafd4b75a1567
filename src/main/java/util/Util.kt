package util

import android.database.Cursor
import android.util.Size
import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.impl.UseCaseConfig
import com.google.gson.internal.UnsafeAllocator
import com.google.gson.internal.ObjectConstructor
import events.TransportContext
import eventstore.DbFunction
import eventstore.Event
import eventstore.EventStore
import eventstore.PersistedEvent
import surface.ProcessorWrapper
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

/**
 * Another class of merged behaviours: kind 11 reads event rows into PersistedEvents, kind 4 is a
 * node whose processor is primary, kind 27 resolves the output sizes of a camera's configs.
 */
class Formatter : DbFunction<Any?, Any?> {
    @JvmField val kind: Int
    @JvmField var primary: Any?
    @JvmField var secondary: Any?
    private var third: Any? = null

    /**
     * store, list and context fill primary, secondary and third; apply needs secondary to be the
     * list and third the context.
     */
    constructor(store: EventStore, list: ArrayList<PersistedEvent>, context: TransportContext, kind: Int) {
        this.kind = kind
        this.primary = store
        this.secondary = list
        this.third = context
    }

    /**
     * Kind 4 keeps only the processor; secondary stays null.
     */
    constructor(processor: ProcessorWrapper) {
        this.kind = 4
        this.primary = processor
        this.secondary = null
    }

    constructor(cameraInfo: CameraInfoInternal, sensorSize: Size?) {
        this.kind = 27
        this.primary = cameraInfo
        this.secondary = sensorSize
    }

    /** Each event row of the cursor becomes a PersistedEvent of this context. */
    override fun apply(input: Any?): Any? {
        // Columns must come in order: _id, transport_name, timestamp_ms, uptime_ms,
        // payload_encoding, payload, code.
        val cursor = input as Cursor
        val list = secondary as ArrayList<PersistedEvent>
        while (cursor.moveToNext()) {
            // A NULL code stays null rather than reading as 0.
            val builder = Event.Builder(cursor.getString(1), cursor.getLong(2), cursor.getLong(3),
                cursor.getString(4), cursor.getBlob(5), if (cursor.isNull(6)) null else cursor.getInt(6))
            // Appends to the caller's list; every row gets the one context given at construction.
            list.add(PersistedEvent(cursor.getLong(0), third as TransportContext, builder.build()))
        }
        return null
    }

    /** The camera's sizes for the config's format that fit the sensor, largest first. */
    fun resolve(config: UseCaseConfig): List<Size> {
        // A null sensor keeps every size; otherwise both sides must fit, so 4032x3024 drops
        // against 4000x3000. Areas are Long so large sizes can't overflow Int.
        val sensor = secondary as Size?
        return (primary as CameraInfoInternal).supportedSizes(config.inputFormat())
            .filter { sensor == null || it.width <= sensor.width && it.height <= sensor.height }
            .sortedByDescending { it.width.toLong() * it.height }
    }
}

/** Has no members of its own. */
interface MetadataSource

/** Kind 8 creates through a no-args constructor, kind 9 allocates without one. */
class TaggedCreator(private val kind: Int, private val target: Any) : ObjectConstructor<Any?> {
    override fun construct(): Any? {
        // Kind 8 needs a Constructor target and any other kind a Class; the wrong one throws
        // ClassCastException.
        if (kind == 8) {
            val constructor = target as Constructor<*>
            try {
                return constructor.newInstance()
            } catch (e: InvocationTargetException) {
                // The cause is the constructor's own exception, not the reflective wrapper.
                throw RuntimeException("Failed to invoke constructor '" + reflection.ReflectionStrings.describe(constructor) + "' with no args", e.cause)
            }
        }
        val type = target as Class<*>
        try {
            return UnsafeAllocator.INSTANCE.newInstance(type)
        } catch (e: Exception) {
            throw RuntimeException("Unable to create instance of " + type + ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.", e)
        }
    }
}

object Texts {
    @JvmStatic
    fun concat(a: String, b: String) = a + b

    @JvmStatic
    fun join(a: String, b: String, c: String) = a + b + c
}
