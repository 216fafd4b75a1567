/*
 * Lets one class act as many small helpers: an integer kind and two untyped slots, primary and
 * secondary, hold the collaborators each role needs. The roles are camera session and
 * camera-manager calls, an Android keystore RSA key that unwraps AES keys, primitive constructor
 * and wrapper registries, event-store reads, action-mode callbacks, JSON object-constructor
 * lookup, transport backend discovery and emoji editing. Each constructor sets kind and fills the
 * slots with the objects its methods later cast back, so a method called on an instance built for
 * another role fails at its first cast. Some roles link two instances: a kind-18 camera-manager
 * instance keeps a kind-17 instance in secondary, whose handler and callback map it reads.
 * onSuccess, onFailure and toString branch on kind.
 */
@file:Suppress("UNCHECKED_CAST", "DEPRECATION")

package app.runtime

import actionmode.Mode
import actionmode.ModeCallback
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.database.sqlite.SQLiteDatabase
import android.graphics.Rect
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.BaseBundle
import android.os.Handler
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.text.Editable
import android.text.Selection
import android.util.Log
import android.util.Range
import android.util.SparseIntArray
import android.view.KeyEvent
import android.view.MenuItem
import android.widget.EditText
import androidx.camera.camera2.internal.Camera2DeviceSurfaceManager
import androidx.camera.camera2.internal.Camera2UseCaseConfigFactory
import androidx.camera.camera2.internal.CaptureCallbackExecutorWrapper
import androidx.camera.camera2.internal.StateCallbackExecutorWrapper
import androidx.camera.camera2.internal.SupportedSurfaceCombination
import androidx.camera.camera2.internal.compat.AvailabilityCallbackExecutorWrapper
import androidx.camera.camera2.internal.compat.CameraAccessExceptionCompat
import androidx.camera.camera2.internal.compat.HandlerHolder
import androidx.camera.core.ProcessingException
import androidx.camera.core.UseCase
import androidx.camera.core.impl.AttachedSurfaceInfo
import androidx.camera.core.impl.CameraConfig
import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.impl.StreamSpec
import androidx.camera.core.impl.SurfaceConfig
import androidx.camera.core.impl.UseCaseConfig
import androidx.camera.core.impl.UseCaseConfigFactory
import androidx.camera.core.impl.utils.TransformUtils
import androidx.camera.core.impl.utils.executor.DelegatingExecutor
import androidx.camera.core.internal.compat.quirk.ImageCaptureFailedForSpecificCombinationQuirk
import androidx.camera.core.internal.compat.quirk.PreviewGreenTintQuirk
import androidx.core.view.ViewPropertyAnimatorCompat
import availability.ApiAvailability
import backends.BackendRegistry
import backends.ContextFactoryProvider
import callbacks.ResultCallback
import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import com.google.android.datatransport.runtime.dagger.internal.Factory
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.internal.mlkit_vision_barcode.P7
import com.google.android.gms.internal.mlkit_vision_barcode.ResultDelivery
import com.google.android.gms.internal.mlkit_vision_common.J4
import com.google.android.gms.internal.mlkit_vision_common.Logger
import com.google.android.gms.internal.mlkit_vision_common.Preconditions
import com.google.android.gms.internal.mlkit_vision_common.SurfaceConfigs
import com.google.android.gms.internal.mlkit_vision_common.TargetUtils
import com.google.crypto.tink.internal.PrimitiveConstructor
import com.google.crypto.tink.internal.PrimitiveConstructorIndex
import com.google.crypto.tink.internal.PrimitiveRegistry
import com.google.gson.ReflectionAccessFilter
import com.google.gson.ReflectionAccessFilter.FilterResult
import com.google.gson.internal.EnumObjectConstructor
import com.google.gson.internal.ObjectConstructor
import com.google.gson.internal.ReflectionAccessFilterHelper
import com.google.gson.internal.ThrowingObjectConstructor
import crypto.PrimitiveWrapper
import cursors.MetadataCollector
import delegate.ActivityDelegate
import delegate.AnimatorListener
import delegate.AppCallbacks
import emoji.EmojiSpan
import emoji.GlyphChecker
import emoji.GlyphInfo
import emojiedit.EditableFactory
import emojiedit.EmojiTextWatcher
import events.TransportContext
import eventstore.DbFunction
import eventstore.EventStore
import eventstore.Metadata
import eventstore.PersistedEvent
import futures.FailureTask
import futures.FutureCallback
import menu.MenuModel
import nodes.DualProcessorNode
import options.ExtraOptions
import provider.InstanceProvider
import quirks.DeviceQuirks
import reflect.TypeInfo
import reflection.ReflectionStrings
import results.CallbackExecutor
import results.FetchResult
import scheduling.UploadTask
import settings.SettingsSource
import streams.ConfigPair
import streams.DefaultCreator
import streams.StreamSpecResult
import streams.UseCaseConfigs
import surface.DualProcessorWrapper
import surface.OutputTarget
import surface.ProcessorInput
import surface.ProcessorWrapper
import sync.CriticalSection
import tasks.CompletionListener
import tasks.Task
import tasks.TaskCompletion
import util.Formatter
import util.MetadataSource
import util.TaggedCreator
import util.Texts
import java.io.IOException
import java.lang.annotation.Annotation
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.spec.AlgorithmParameterSpec
import java.util.Calendar
import java.util.Collections
import java.util.EnumMap
import java.util.EnumSet
import java.util.Locale
import java.util.Objects
import java.util.Queue
import java.util.SortedMap
import java.util.SortedSet
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.ConcurrentNavigableMap
import java.util.concurrent.Executor
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException
import javax.security.auth.x500.X500Principal

open class TaggedDispatcher : FutureCallback<Any?>, Factory<Any>,
    CriticalSection<Any?>, DbFunction<Any?, Any?>, CompletionListener, ModeCallback {
    // Selects which of the merged behaviours this instance performs.
    @JvmField
    val kind: Int
    /**
     * Main collaborator for the role, such as a capture session, CameraManager, key alias, wrapper
     * map or list of parameter strings. Methods cast it back to the type their constructor stored.
     */
    @JvmField
    var primary: Any? = null
    /**
     * Second collaborator, such as a handler holder, a linked instance, a Context or a constructor
     * map. It stays null for the primary-only and flag-only constructors until a method like
     * addAnnotation or createBackendFactory fills it.
     */
    @JvmField
    var secondary: Any? = null

    /**
     * Fills only primary and leaves secondary null. Methods that read secondary will therefore
     * fail on such an instance.
     */
    constructor(kind: Int, primary: Any?) {
        this.kind = kind
        this.secondary = null
        this.primary = primary
    }

    /**
     * Takes secondary before primary, the opposite order to the four-argument constructor below.
     */
    constructor(kind: Int, secondary: Any?, primary: Any?) {
        this.kind = kind
        this.secondary = secondary
        this.primary = primary
    }

    /**
     * Sets only kind and leaves both slots null. addAnnotation can still create secondary on
     * demand, but build2 needs primary to be a String.
     */
    constructor(kind: Int, paramBoolean: Boolean) {
        this.kind = kind
    }

    /**
     * execute uses this form with kind 9 to pair an EventStore (primary) with a TransportContext
     * (secondary) for apply.
     */
    constructor(primary: Any?, secondary: Any?, kind: Int, paramBoolean: Boolean) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
    }

    /**
     * Kind 22 stores the formatter in primary and a new P7 in secondary, then calls J4.b().
     */
    constructor(formatter: Formatter) {
        this.kind = 22
        this.secondary = P7()
        this.primary = formatter
        J4.b()
    }

    /**
     * Kind 13 collects "name=value" strings in primary through addParameter. toString prints them
     * after the simple class name of owner.
     */
    constructor(owner: Any) {
        this.kind = 13
        this.primary = ArrayList<String>()
        this.secondary = owner
    }

    /**
     * Kind 19 keeps the string and the settings; options is not stored.
     */
    constructor(paramString: String, settings: SettingsSource, options: ExtraOptions) {
        this.kind = 19
        this.primary = paramString
        this.secondary = settings
    }

    @Throws(IOException::class, InvalidAlgorithmParameterException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableKeyException::class, CertificateException::class)
    /**
     * Kind 26 creates, or reuses, an RSA key pair under an alias derived from the package name. A
     * new pair is generated only when the keystore has no key under that alias, so later
     * constructions reuse the same pair.
     */
    constructor(context: Context) {
        this.kind = 26
        // secondary must hold the Context before getKeyAlias and applyLocale run, because both
        // cast it.
        this.secondary = context
        val alias = getKeyAlias()
        this.primary = alias
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        // Loading with null initialises the keystore; getKey cannot be called before this.
        keyStore.load(null)
        if (keyStore.getKey(alias, null) === null) {
            // The current default locale is saved so the finally block can restore it, even when
            // generation throws.
            val locale = Locale.getDefault()
            try {
                applyLocale(Locale.ENGLISH)
                val notBefore = Calendar.getInstance()
                val notAfter = Calendar.getInstance()
                // The certificate is valid from now until 25 years from now.
                notAfter.add(Calendar.YEAR, 25)
                // The pair is generated inside the keystore provider, so the private key is kept
                // there and only looked up later by alias in unwrapKey.
                val keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
                keyPairGenerator.initialize(createKeySpec(notBefore, notAfter))
                keyPairGenerator.generateKeyPair()
            } finally {
                applyLocale(locale)
            }
        }
    }

    /**
     * Kind 11 gets two weak synchronized maps for failListeners, 14 a SparseIntArray and the
     * availability singleton, and 24 the two registry maps. Any other kind reads two device
     * quirks.
     */
    constructor(kind: Int) {
        this.kind = kind
        when(this.kind) {
            11 -> {
                // synchronizedMap locks on the wrapper itself, so failListeners can hold the same
                // lock while it copies the map. Weak keys let entries disappear once their keys
                // are no longer referenced elsewhere.
                this.primary = Collections.synchronizedMap(WeakHashMap<Any?, Any?>())
                this.secondary = Collections.synchronizedMap(WeakHashMap<Any?, Any?>())
            }
            14 -> {
                val availability = ApiAvailability.INSTANCE
                this.primary = SparseIntArray()
                this.secondary = availability
            }
            24 -> {
                // For kind 24, secondary maps constructor indexes to constructors and primary maps
                // input classes to wrappers, as the register methods expect.
                this.secondary = HashMap<Any?, Any?>()
                this.primary = HashMap<Any?, Any?>()
            }
            else -> {
                this.primary = DeviceQuirks.quirks.get(ImageCaptureFailedForSpecificCombinationQuirk::class.java)
                this.secondary = DeviceQuirks.quirks.get(
                    PreviewGreenTintQuirk::class.java)
            }
        }
    }

    /**
     * Kind 16 pairs a capture session with the holder whose handler receives capture callbacks.
     */
    constructor(session: CameraCaptureSession, handlerHolder: HandlerHolder) {
        this.kind = 16
        this.primary = session
        this.secondary = handlerHolder
    }

    /**
     * Kind 18 takes the CameraManager from the system service. registry is expected to be a
     * kind-17 instance, which openCamera2 and both availability methods read.
     */
    constructor(context: Context, registry: TaggedDispatcher?) {
        this.kind = 18
        this.primary = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        this.secondary = registry
    }

    /**
     * Copies the registry's maps, so registrations on this instance do not add entries to the
     * registry's own maps.
     */
    constructor(registry: PrimitiveRegistry) {
        this.kind = 24
        this.secondary = HashMap(registry.constructors)
        this.primary = HashMap(registry.wrappers)
    }

    /**
     * Kind 28 keeps the source and the glyph checker used by canRenderGlyphs; the second parameter
     * is not stored.
     */
    constructor(source: MetadataSource, paramObject1: com.google.android.gms.internal.mlkit_common.o_2, glyphChecker: GlyphChecker) {
        this.kind = 28
        this.primary = source
        this.secondary = glyphChecker
    }

    /**
     * Kind 17 holds the handler for camera callbacks in primary. secondary maps each user
     * availability callback to the executor wrapper registered for it.
     */
    constructor(handler: Handler) {
        this.kind = 17
        this.secondary = HashMap<CameraManager.AvailabilityCallback?, AvailabilityCallbackExecutorWrapper>()
        this.primary = handler
    }

    /**
     * Kind 29 attaches an EmojiTextWatcher to the field and installs one shared EditableFactory
     * for all fields.
     */
    constructor(editText: EditText) {
        this.kind = 29
        this.primary = editText
        val watcher = EmojiTextWatcher(editText)
        this.secondary = watcher
        editText.addTextChangedListener(watcher)
        // Double-checked creation: the unlocked test skips the lock once the factory exists. The
        // second test inside the lock stops two threads from each building one.
        if (EditableFactory.instance === null) {
            synchronized(EditableFactory.lock) {
                if (EditableFactory.instance === null) {
                    val factory = EditableFactory()
                    try {
                        // The class is looked up without being initialised. Any failure is
                        // swallowed, so the factory is still created and published, with
                        // watcherClass left unset.
                        EditableFactory.watcherClass = Class.forName("android.text.DynamicLayout\$ChangeWatcher", false, EditableFactory::class.java.classLoader)
                    } catch (_: Throwable) {
                    }
                    // The factory is published only after the lookup, so other threads never see
                    // it before watcherClass has been tried.
                    EditableFactory.instance = factory
                }
            }
        }
        editText.setEditableFactory(EditableFactory.instance)
    }

    /**
     * Registers a constructor under the pair (key class, primitive class) in the kind-24
     * constructor map. Registering again under the same pair succeeds only for an equal object;
     * otherwise a GeneralSecurityException is thrown and the first entry is kept.
     */
    @Throws(GeneralSecurityException::class)
    fun registerPrimitiveConstructor(primitiveConstructor: PrimitiveConstructor) {
        val primitiveKey = PrimitiveConstructorIndex(primitiveConstructor.keyClass, primitiveConstructor.primitiveClass)
        val constructors = secondary as HashMap<Any?, Any?>
        if (constructors.containsKey(primitiveKey)) {
            val existing = constructors.get(primitiveKey) as PrimitiveConstructor
            // Equality is tested both ways, so an object whose equals is one-sided cannot replace
            // or match the stored one.
            if (existing == primitiveConstructor && primitiveConstructor == existing){
                return
            }
            throw GeneralSecurityException("Attempt to register non-equal PrimitiveConstructor object for already existing object of type: $primitiveKey")
        }
        constructors.put(primitiveKey, primitiveConstructor)
    }

    /**
     * Same rule as constructor registration, keyed by the wrapper's input class in the primary
     * map. A null wrapper is rejected before the map is touched.
     */
    @Throws(GeneralSecurityException::class)
    fun registerPrimitiveWrapper(wrapper: PrimitiveWrapper<*, *>?) {
        if (wrapper === null) {
            throw NullPointerException("wrapper must be non-null")
        }
        val inputClass = wrapper.inputClass()
        val wrappers = primary as HashMap<Any?, Any?>
        if (wrappers.containsKey(inputClass)) {
            val existing = wrappers.get(inputClass) as PrimitiveWrapper<*, *>
            if (existing == wrapper && wrapper == existing) {
                return
            }
            throw GeneralSecurityException("Attempt to register non-equal PrimitiveWrapper object or input class object for already existing object of type$inputClass")
        }
        wrappers.put(inputClass, wrapper)
    }

    /**
     * Sets the process default locale and the locale of the kind-26 context's resource
     * configuration. The constructor uses it around key generation and again to restore the saved
     * locale.
     */
    fun applyLocale(locale: Locale) {
        Locale.setDefault(locale)
        val context = secondary as Context
        val configuration = context.resources.configuration
        configuration.setLocale(locale)
        context.createConfigurationContext(configuration)
    }

    /**
     * The callback is wrapped so it is dispatched through the given executor, and the holder's
     * handler is passed alongside. Returns the sequence id from the session.
     */
    @Throws(CameraAccessException::class)
    fun startRepeatingBurst(requests: List<CaptureRequest>, executor: DelegatingExecutor, callback: CameraCaptureSession.CaptureCallback): Int {
        return (primary as CameraCaptureSession).setRepeatingBurst(requests,
            CaptureCallbackExecutorWrapper(executor, callback),
            (secondary as HandlerHolder).handler
        )
    }

    /**
     * Single-request form of startRepeatingBurst, with the same executor wrapping and handler.
     */
    @Throws(CameraAccessException::class)
    fun startRepeatingRequest(request: CaptureRequest, executor: DelegatingExecutor, callback: CameraCaptureSession.CaptureCallback): Int {
        return (primary as CameraCaptureSession).setRepeatingRequest(request,
            CaptureCallbackExecutorWrapper(executor, callback),
            (secondary as HandlerHolder).handler
        )
    }

    /**
     * The wrapper is removed under the map lock and then flagged as disabled under its own lock;
     * when no wrapper is found, null goes to unregister.
     */
    open fun removeAvailabilityCallback(callback: CameraManager.AvailabilityCallback?) {
        val wrapper: AvailabilityCallbackExecutorWrapper?
        if (callback != null) {
            // registry is the linked kind-17 instance; its map is the one addAvailabilityCallback
            // fills, and both lock on that map.
            val registry = secondary as TaggedDispatcher
            wrapper = synchronized(registry.secondary as HashMap<*, *>) {
                (registry.secondary as HashMap<Any?, Any?>).remove(callback) as AvailabilityCallbackExecutorWrapper?
            }
        } else {
            wrapper = null
        }
        // Only a wrapper actually found in the map is flagged; an unknown or null callback skips
        // this step.
        if (wrapper != null) {
            synchronized(wrapper.lock) {
                wrapper.disabled = true
            }
        }
        (primary as CameraManager).unregisterAvailabilityCallback(wrapper)
    }

    /**
     * Unwraps an AES key with the private key stored under the alias in primary. A missing alias,
     * or a key that is not a PrivateKey, raises an Exception naming the problem.
     */
    @Throws(Exception::class)
    fun unwrapKey(wrappedKey: ByteArray): Key {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        val alias = primary as String
        val key = keyStore.getKey(alias, null)
            ?: throw Exception(Texts.concat("No key found under alias: ", alias))
        if (key !is PrivateKey) {
            throw Exception("Not an instance of a PrivateKey")
        }
        val cipher = createCipher()
        // The cipher is built by createCipher, and its parameters come from
        // algorithmParameterSpec, which is null here unless a subclass overrides it.
        cipher.init(Cipher.UNWRAP_MODE, key, algorithmParameterSpec())
        return cipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY)
    }

    /**
     * Keys the annotation by its annotation type, so a second annotation of the same type replaces
     * the first. The map is created on first use.
     */
    fun addAnnotation(annotation: Annotation) {
        if (secondary == null) {
            secondary = HashMap<Any?, Any?>()
        }
        (secondary as HashMap<Any?, Any?>).put(annotation.annotationType(), annotation)
    }

    fun failListeners(all: Boolean, status: Status) {
        val pending: HashMap<Any?, Any?>
        // Each map is copied while holding its own lock, so the loops below run on snapshots
        // without holding either lock.
        synchronized(primary as Map<*, *>) {
            pending = HashMap<Any?, Any?>(primary as Map<*, *>)
        }
        val sources: HashMap<Any?, Any?>
        synchronized(secondary as Map<*, *>) {
            sources = HashMap<Any?, Any?>(secondary as Map<*, *>)
        }
        for (entry in pending.entries) {
            if (all || entry.value as Boolean) {
                entry.key!!.javaClass
                throw ClassCastException()
            }
        }
        // Entries flagged false are skipped unless all is true; every other source completion
        // fails with an ApiException carrying status.
        for (entry in sources.entries) {
            if (!all && !(entry.value as Boolean)) {
                continue
            }
            (entry.key as TaskCompletion).setError(ApiException(status))
        }
    }

    /**
     * Removes the completion in primary from the map in the linked instance's secondary slot. For
     * a kind-11 owner, that is the map failListeners fails, so a finished task is not failed
     * later.
     */
    override fun onComplete(task: Task) {
        ((secondary as TaggedDispatcher).secondary as MutableMap<Any?, Any?>).remove(primary as TaskCompletion)
    }

    /**
     * Reads one batch of events for the transport context and attaches their metadata. If the
     * context has no id, the event list stays empty.
     */
    override fun apply(input: Any?): Any? {
        val db = input as SQLiteDatabase
        val eventStore = primary as EventStore
        val events = ArrayList<PersistedEvent>()
        val transportContext = secondary as TransportContext
        val contextId = EventStore.findContextId(db, transportContext)
        if (contextId != null) {
            // Rows are limited to the store's configured batch limit. The selection argument is
            // the context id as text.
            val cursor = db.query("events", arrayOf("_id", "transport_name", "timestamp_ms", "uptime_ms", "payload_encoding", "payload", "code", "inline"),
                "context_id = ?", arrayOf(contextId.toString()), null, null, null, eventStore.config.batchLimit.toString())
            // The events list is handed to the row handler, which fills it from the cursor.
            EventStore.withCursor(cursor, Formatter(eventStore, events, transportContext, 11))
        }
        val metadataByEvent = HashMap<Long, Set<Metadata>>()
        // Builds the id list for the metadata query. For example, events 3, 7 and 9 give "event_id
        // IN (3,7,9)", with commas only between ids.
        val clause = StringBuilder("event_id IN (")
        for (i in events.indices) {
            clause.append(events[i].id)
            if (i < events.size - 1)
                clause.append(',')
        }
        clause.append(')')
        EventStore.withCursor(db.query("event_metadata", arrayOf("event_id", "name", "value"), clause.toString(), null, null, null, null), MetadataCollector(metadataByEvent))
        // A list iterator lets each enriched event replace its entry in place, keeping the query
        // order.
        val iterator = events.listIterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            // Events with no metadata rows are kept exactly as read.
            if (!metadataByEvent.containsKey(entry.id)) {
                continue
            }
            val eventBuilder = entry.event.toBuilder()
            val id = entry.id
            for (metadata in metadataByEvent[id]!!)
                eventBuilder.addMetadata(metadata.key, metadata.value)
            val rebuilt = eventBuilder.build()
            // The rebuilt event keeps the original id and context; only its metadata changes.
            iterator.set(PersistedEvent(id, entry.context, rebuilt))
        }
        return events
    }

    /**
     * Insets are requested before the wrapped callback prepares the mode.
     */
    override fun onPrepareMode(mode: Mode, menu: MenuModel): Boolean {
        val delegate = secondary as ActivityDelegate
        delegate.subDecor.requestApplyInsets()
        return (primary as ModeCallback).onPrepareMode(mode, menu)
    }

    /**
     * Kind 4 sends the output through the processor held in the Formatter's primary; any other
     * kind uses the dual node's processor. A ProcessingException is logged, not rethrown.
     */
    override fun onSuccess(result: Any?) {
        when (this.kind) {
            4 -> {
                val processorInput = result as ProcessorInput
                try {
                    ((secondary as Formatter).primary as ProcessorWrapper).sendOutput(processorInput)
                } catch (e: ProcessingException) {
                    Logger.error("SurfaceProcessorNode", "Failed to send SurfaceOutput to SurfaceProcessor.", e)
                }
            }
            else -> {
                val processorInput = result as ProcessorInput
                try {
                    ((secondary as DualProcessorNode).processor as DualProcessorWrapper).sendOutput(processorInput)
                } catch (e: ProcessingException) {
                    Logger.error("DualSurfaceProcessorNode", "Failed to send SurfaceOutput to SurfaceProcessor.", e)
                }
            }
        }
    }

    /**
     * Forwards the click unchanged to the wrapped callback.
     */
    override fun onItemClicked(mode: Mode, menuItem: MenuItem): Boolean {
        return (primary as ModeCallback).onItemClicked(mode, menuItem)
    }

    /**
     * Appends one "name=value" entry; a null value gives "name=null", because Kotlin's toString on
     * a null reference returns "null".
     */
    fun addParameter(name: String, value: Any?) {
        (primary as ArrayList<String>).add(Texts.join(name, "=", value.toString()))
    }

    /**
     * The key gets an unmodifiable copy of the annotations, or an empty map if none were added, so
     * later addAnnotation calls do not change a built key.
     */
    fun build2(): AnnotatedKey {
        return AnnotatedKey(
            primary as String,
            if (secondary == null) Collections.emptyMap<Any?, Any?>()
            else Collections.unmodifiableMap(HashMap(secondary as Map<Any?, Any?>))
        )
    }

    // Resolves stream specs for the attached and the new use cases; the result carries the max frame rate.
    fun computeBindingConfig(
        cameraMode: Int,
        cameraInfoInternal: CameraInfoInternal,
        newUseCases: ArrayList<UseCase>,
        attachedUseCases: ArrayList<UseCase>,
        cameraConfig: CameraConfig,
        targetFrameRate: Range<*>,
        isFeatureComboInvocation: Boolean
    ): StreamSpecResult {
        // Maps filled in this loop keep attached surfaces and specs in use-case order;
        // surfaceInfoToUseCase later maps suggested specs back to their use cases.
        val attachedSurfaces = ArrayList<Any?>()
        val cameraId: String = cameraInfoInternal.cameraId()
        val attachedSpecs = LinkedHashMap<Any?, Any?>()
        val surfaceInfoToUseCase = LinkedHashMap<Any?, Any?>()
        // Each attached use case must already have a stream spec with a resolution; otherwise an
        // IllegalArgumentException is thrown.
        for (useCase in attachedUseCases) {
            val streamSpec = useCase.attachedStreamSpec
                ?: throw IllegalArgumentException("Attached stream spec cannot be null for already attached use cases.")
            // secondary must be the surface manager; a null slot raises IllegalStateException.
            val combinationTable = secondary as Camera2DeviceSurfaceManager? ?: throw IllegalStateException("Required value was null.")
            val imageFormat = useCase.currentConfig.inputFormat()
            val surfaceResolution = useCase.attachedStreamSpec?.resolution
                ?: throw IllegalArgumentException("Attached surface resolution cannot be null for already attached use cases.")
            val streamUseCase = useCase.currentConfig.streamUseCase()

            // check that the camera id is present in the supported combination table
            val supportedCombinations = combinationTable.combinationsByCameraId.get(cameraId) as SupportedSurfaceCombination?
            Preconditions.checkArgument("No such camera id in supported combination list: $cameraId", supportedCombinations != null)
            // The surface config is derived from the image format, resolution and the largest
            // supported output sizes for that format.
            val maxSizes = supportedCombinations!!.maxOutputSize(imageFormat)
            val surfaceConfig = SurfaceConfigs.transformSurfaceConfig(imageFormat, surfaceResolution, maxSizes, cameraMode,
                SurfaceConfig.ConfigSource.CAPTURE_SESSION_TABLES, streamUseCase)
            val captureTypes = UseCaseUtils.captureTypes(useCase)
            val sessionType = useCase.currentConfig.retrieveOption(UseCaseConfig.OPTION_SESSION_TYPE, 0) as Int
            // A use case with no target frame rate gets the unspecified range; strictness defaults
            // to false.
            val frameRate = useCase.currentConfig.retrieveOption(UseCaseConfig.OPTION_TARGET_FRAME_RATE,
                StreamSpec.FRAME_RATE_RANGE_UNSPECIFIED) as Range<*>?
                ?: throw IllegalArgumentException("Required value was null.")
            val strictFrameRate: Boolean = Objects.requireNonNull<Boolean>(
                useCase.currentConfig.retrieveOption(UseCaseConfig.OPTION_IS_STRICT_FRAME_RATE_REQUIRED, false) as Boolean?)
            val surfaceInfo = AttachedSurfaceInfo(surfaceConfig, imageFormat, surfaceResolution,
                streamSpec.dynamicRange, captureTypes, streamSpec.implementationOptions, sessionType, frameRate, strictFrameRate)
            attachedSurfaces.add(surfaceInfo)
            surfaceInfoToUseCase[surfaceInfo] = useCase
            attachedSpecs[useCase] = streamSpec
        }
        // New use cases get configs from the camera config's factory, or the empty factory if none
        // is set, together with the default factory in primary and the target rate.
        val configs = UseCaseConfigs.computeConfigs(newUseCases,
            cameraConfig.retrieveOption(CameraConfig.OPTION_USECASE_CONFIG_FACTORY, UseCaseConfigFactory.EMPTY_INSTANCE) as UseCaseConfigFactory,
            primary as Camera2UseCaseConfigFactory, targetFrameRate)
        val streamSpecs = LinkedHashMap<Any?, Any?>()
        val maxFrameRate: Int
        // With no new use cases, only the attached specs are returned, and the frame-rate limit is
        // Int.MAX_VALUE.
        if (!newUseCases.isEmpty()) {
            val configToUseCase = LinkedHashMap<UseCaseConfig, UseCase>()
            val configToSizes = LinkedHashMap<UseCaseConfig, Any?>()
            var sensorRect: Rect? = null
            try {
                // An NPE here leaves sensorRect null, so sizes are resolved without a sensor size.
                sensorRect = cameraInfoInternal.sensorRect()
            } catch (e: NullPointerException) {
            }
            val sensorSize = if (sensorRect != null) TransformUtils.rectToSize(sensorRect) else null
            val sizeResolver = Formatter(cameraInfoInternal, sensorSize)
            var hasSpecialCapture = false
            for (useCase in newUseCases) {
                val configPair = configs.get(useCase) as ConfigPair?
                    ?: throw IllegalArgumentException("Required value was null.")
                val mergedConfig: UseCaseConfig = useCase.mergeConfigs(cameraInfoInternal, configPair.first, configPair.second)
                configToUseCase[mergedConfig] = useCase
                configToSizes[mergedConfig] = sizeResolver.resolve(mergedConfig)
                // Any merged config with capture type 2 sets hasSpecialCapture for the combination
                // query.
                if (mergedConfig.captureType() == 2) {
                    hasSpecialCapture = true
                }
            }
            val combinationTable = secondary as Camera2DeviceSurfaceManager? ?: throw IllegalStateException("Required value was null.")
            val attachedSurfaceList = ArrayList(surfaceInfoToUseCase.keys)
            val iterator = newUseCases.iterator()
            var hasFeature: Boolean
            // Stops at the first new use case that has a feature; hasFeature is false only when
            // none has one.
            while (true) {
                if (!iterator.hasNext()) {
                    hasFeature = false
                    break
                }
                if (UseCaseConfigs.hasFeature(iterator.next())) {
                    hasFeature = true
                    break
                }
            }
            Preconditions.checkArgument("No new use cases to be bound.", !configToSizes.isEmpty())
            val supportedCombinations = combinationTable.combinationsByCameraId.get(cameraId) as SupportedSurfaceCombination?
            Preconditions.checkArgument("No such camera id in supported combination list: $cameraId", supportedCombinations != null)
            // The combination table chooses specs for the new configs together with the already
            // attached surfaces.
            val selection = supportedCombinations!!.suggestedStreamSpecs(cameraMode, attachedSurfaceList, configToSizes,
                hasSpecialCapture, hasFeature, isFeatureComboInvocation)
            for (entry in configToUseCase.entries) {
                val useCase = entry.value
                val config = entry.key
                // Every new config must receive a spec; a missing one raises
                // IllegalArgumentException.
                val spec = selection.useCaseSpecs.get(config) ?: throw IllegalArgumentException("Required value was null.")
                streamSpecs[useCase] = spec
            }
            // Attached surfaces can receive new specs too; only surfaces that map back to a use
            // case are kept.
            for (entry in selection.attachedSurfaceSpecs.entries) {
                if (surfaceInfoToUseCase.containsKey(entry.key)) {
                    val useCase = surfaceInfoToUseCase[entry.key] ?: throw IllegalArgumentException("Required value was null.")
                    streamSpecs[useCase] = entry.value
                }
            }
            maxFrameRate = selection.maxFrameRate
        } else {
            maxFrameRate = Int.MAX_VALUE
        }
        // New specs are added after the attached ones, so they win. For example, attached use case
        // A with spec s1 that the selection gives s2 ends with s2.
        val allSpecs = LinkedHashMap<Any?, Any?>(attachedSpecs)
        allSpecs.putAll(streamSpecs)
        return StreamSpecResult(maxFrameRate, allSpecs)
    }

    /**
     * Builds the registry from the provided Context and the context factory supplied by the
     * provider.
     */
    override fun get(): Any {
        val context = (primary as InstanceProvider).instance as Context
        val contextFactory = (secondary as ContextFactoryProvider).get()
        return BackendRegistry(context, contextFactory)
    }

    /**
     * One-shot burst with the same executor wrapping and handler as the repeating forms; returns
     * the session's sequence id.
     */
    @Throws(CameraAccessException::class)
    fun captureBurst2(requests: List<CaptureRequest>, executor: DelegatingExecutor, callback: CameraCaptureSession.CaptureCallback): Int {
        return (primary as CameraCaptureSession).captureBurst(
            requests,
            CaptureCallbackExecutorWrapper(executor, callback),
            (secondary as HandlerHolder).handler
        )
    }

    /**
     * Forwards creation unchanged to the wrapped callback.
     */
    override fun onCreateMode(mode: Mode, menu: MenuModel): Boolean {
        return (primary as ModeCallback).onCreateMode(mode, menu)
    }

    /**
     * The wrapped callback ends first. Then the popup's pending show is removed, the action-mode
     * view fades out, and the app callback is told about the finished mode before actionMode is
     * cleared.
     */
    override fun onDestroyMode(mode: Mode) {
        (primary as ModeCallback).onDestroyMode(mode)
        val delegate = secondary as ActivityDelegate
        if (delegate.actionModePopup != null) {
            delegate.window.decorView.removeCallbacks(delegate.showActionModePopup)
        }
        if (delegate.actionModeView != null) {
            // A fade still running from an earlier mode is cancelled before the new one starts, so
            // only one animator drives the view.
            val previousAnimator = delegate.fadeAnimator
            if (previousAnimator != null) {
                previousAnimator.cancel()
            }
            val animator = ViewPropertyAnimatorCompat.animate(delegate.actionModeView)
            animator.alpha(0.0f)
            delegate.fadeAnimator = animator
            // The listener is bound to this instance.
            animator.setListener(AnimatorListener(2, this))
        }
        (delegate.appCallback as AppCallbacks).onSupportActionModeFinished(delegate.actionMode)
        delegate.actionMode = null
        delegate.subDecor.requestApplyInsets()
        delegate.refreshState()
    }

    /**
     * The alias is the package name plus a fixed suffix, so each app package uses its own keystore
     * entry.
     */
    fun getKeyAlias(): String = (secondary as Context).packageName + ".FlutterSecureStoragePluginKey"

    /**
     * Maps a backend name to a factory class listed in the discovery service's metadata and
     * instantiates it through its no-args constructor. The map is built once and cached in
     * secondary; an empty map also stops later rebuilds.
     */
    fun createBackendFactory(name: String?): CctBackendFactory? {
        if (secondary as Map<*, *>? == null) {
            val context = primary as Context
            var bundle: BaseBundle?
            try {
                val packageManager = context.packageManager
                if (packageManager == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.")
                    bundle = null
                } else {
                    val serviceInfo: ServiceInfo? = packageManager.getServiceInfo(
                        ComponentName(context, TransportBackendDiscovery::class.java), PackageManager.GET_META_DATA)
                    if (serviceInfo != null) {
                        bundle = serviceInfo.metaData
                    } else {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.")
                        bundle = null
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w("BackendRegistry", "Application info not found.")
                bundle = null
            }
            val backends: Map<String, String>
            if (bundle == null) {
                Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.")
                backends = Collections.emptyMap()
            } else {
                val found = HashMap<String, String>()
                // Only string values under keys starting with "backend:" count. substring(8)
                // removes that 8-character prefix. For example, key "backend:x.Y" with value "a,
                // b" maps both a and b to x.Y.
                for (key in bundle.keySet()) {
                    val value = bundle.get(key)
                    if (value is String && key.startsWith("backend:")) {
                        for (part in value.split(",")) {
                            val backendName = part.trim()
                            if (!backendName.isEmpty()) {
                                // Names are trimmed and empty parts skipped; a name listed under
                                // two keys keeps the later key seen.
                                found[backendName] = key.substring(8)
                            }
                        }
                    }
                }
                backends = found
            }
            secondary = backends
        }
        // An unknown name returns null without any reflection.
        val className = (secondary as Map<*, *>)[name] as String? ?: return null
        // Reflective failures are logged and give null. A class that is not a factory subclass
        // fails asSubclass with ClassCastException, which is not caught.
        try {
            return Class.forName(className).asSubclass(CctBackendFactory::class.java).getDeclaredConstructor()
                .newInstance()
        } catch (e: ClassNotFoundException) {
            Log.w("BackendRegistry", "Class $className is not found.", e)
        } catch (e: IllegalAccessException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: InstantiationException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: NoSuchMethodException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e)
        } catch (e: InvocationTargetException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e)
        }
        return null
    }

    fun findObjectConstructor(token: TypeInfo<*>): ObjectConstructor<*> {
        val type = token.type
        val creators = secondary as HashMap<Any?, Any?>
        if (creators.get(type) != null) {
            throw ClassCastException()
        }
        val rawType = token.rawType
        if (creators.get(rawType) != null) {
            throw ClassCastException()
        }
        var defaultCreator: DefaultCreator? = null
        val enumCreator: EnumObjectConstructor?
        if (EnumSet::class.java.isAssignableFrom(rawType)) {
            // EnumSet and EnumMap are handled before the no-args constructor path, each with its
            // own EnumObjectConstructor built from the full type.
            enumCreator = EnumObjectConstructor(type, 0)
        } else if (rawType == EnumMap::class.java) {
            enumCreator = EnumObjectConstructor(type, 1)
        } else {
            enumCreator = null
        }
        if (enumCreator != null) {
            return enumCreator
        }
        // The access-filter verdict for the raw type is computed once from the filter list in
        // primary and used by every branch below.
        val result = ReflectionAccessFilterHelper.getFilterResult(primary as List<ReflectionAccessFilter>, rawType)
        // Creator using the no-args constructor, if there is one
        val reflective: ObjectConstructor<*>? = run {
            // Abstract classes and classes without a declared no-args constructor skip this path
            // and fall through to the defaults.
            if (Modifier.isAbstract(rawType.modifiers)) {
                return@run null
            }
            val declaredConstructor = try {
                rawType.getDeclaredConstructor()
            } catch (e: NoSuchMethodException) {
                return@run null
            }
            // Unless the verdict is ALLOW, the constructor is refused when it is not accessible,
            // or when the verdict is BLOCK_ALL and it is not public. The refusal is returned as a
            // ThrowingObjectConstructor carrying the message.
            if (result != FilterResult.ALLOW && (!ReflectionAccessFilterHelper.canAccess(declaredConstructor, null) || result
                    == FilterResult.BLOCK_ALL
                    && !Modifier.isPublic(declaredConstructor.modifiers))) {
                val message = "Unable to invoke no-args constructor of " + rawType +
                    "; constructor is not accessible and ReflectionAccessFilter does not permit making it accessible. Register an InstanceCreator or a TypeAdapter for this type, change the visibility of the constructor or adjust the access filter."
                return@run ThrowingObjectConstructor(message, 1)
            }
            // setAccessible is tried only under ALLOW; if it throws, the message names the
            // constructor and adds the exception's text and hint.
            if (result == FilterResult.ALLOW) {
                val message: String? = try {
                    declaredConstructor.setAccessible(true)
                    null
                } catch (e: Exception) {
                    "Failed making constructor '" + ReflectionStrings.describe(declaredConstructor) +
                        "' accessible; either increase its visibility or write a custom InstanceCreator or TypeAdapter for its declaring type: " +
                        e.message + ReflectionStrings.hint(e)
                }
                if (message != null) {
                    return@run ThrowingObjectConstructor(message, 2)
                }
            }
            TaggedCreator(8, declaredConstructor)
        }
        if (reflective != null) {
            return reflective
        }
        // The most specific interface is tested first: SortedSet before Set before Queue, and for
        // maps ConcurrentNavigableMap before ConcurrentMap before SortedMap.
        if (Collection::class.java.isAssignableFrom(rawType)) {
            if (SortedSet::class.java.isAssignableFrom(rawType)) {
                defaultCreator = DefaultCreator(9)
            } else if (Set::class.java.isAssignableFrom(rawType)) {
                defaultCreator = DefaultCreator(10)
            } else if (Queue::class.java.isAssignableFrom(rawType)) {
                defaultCreator = DefaultCreator(11)
            } else {
                defaultCreator = DefaultCreator(12)
            }
        } else if (Map::class.java.isAssignableFrom(rawType)) {
            if (ConcurrentNavigableMap::class.java.isAssignableFrom(rawType)) {
                defaultCreator = DefaultCreator(13)
            } else if (ConcurrentMap::class.java.isAssignableFrom(rawType)) {
                defaultCreator = DefaultCreator(14)
            } else if (SortedMap::class.java.isAssignableFrom(rawType)) {
                defaultCreator = DefaultCreator(15)
            } else if (type is ParameterizedType &&
                !String::class.java.isAssignableFrom(TypeInfo<Any?>(type.actualTypeArguments[0]).rawType)) {
                // A parameterized map whose key raw type is not a String type gets creator 7. For
                // example, Map<Integer, V> gets 7, while Map<String, V> or a raw Map gets 8.
                defaultCreator = DefaultCreator(7)
            } else {
                defaultCreator = DefaultCreator(8)
            }
        }
        if (defaultCreator != null) {
            return defaultCreator
        }
        // Interfaces and abstract types, which have no creator by this point, get a constructor
        // that reports why.
        val problem = describeInstantiationProblem(rawType)
        if (problem != null) {
            return ThrowingObjectConstructor(problem, 0)
        }
        // Under ALLOW, the raw type is passed to a TaggedCreator; otherwise a
        // ThrowingObjectConstructor explains that the filter forbids it.
        if (result == FilterResult.ALLOW) {
            return TaggedCreator(9, rawType)
        }
        val message = "Unable to create instance of " + rawType +
            "; ReflectionAccessFilter does not permit using reflection or Unsafe. Register an InstanceCreator or a TypeAdapter for this type or adjust the access filter to allow using reflection."
        return ThrowingObjectConstructor(message, 3)
    }

    /**
     * unwrapKey passes this to Cipher.init; it is open so a subclass can supply parameters.
     */
    open fun algorithmParameterSpec(): AlgorithmParameterSpec? {
        return null
    }

    @Throws(CameraAccessExceptionCompat::class)
    open fun getCameraCharacteristics2(cameraId: String?): CameraCharacteristics {
        try {
            // A null id fails with NullPointerException at !!; a platform access error is rethrown
            // as the compat exception.
            return (primary as CameraManager).getCameraCharacteristics(cameraId!!)
        } catch (e: CameraAccessException) {
            throw CameraAccessExceptionCompat.toCameraAccessExceptionCompat(e)
        }
    }

    override fun execute(): Any? {
        val eventStore = (primary as UploadTask).store as EventStore
        // Runs apply inside a store transaction through a kind-9 instance holding the store and
        // the transport context; the result is the event list.
        return eventStore.inTransaction(TaggedDispatcher(eventStore, secondary as TransportContext, 9, false)) as Iterable<*>
    }

    @Throws(CameraAccessExceptionCompat::class)
    open fun getEmptySet(): Set<*> {
        return Collections.emptySet<Any>()
    }

    @Throws(NoSuchAlgorithmException::class, NoSuchProviderException::class, NoSuchPaddingException::class)
    open fun createCipher(): Cipher {
        return Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidKeyStoreBCWorkaround")
    }

    /**
     * Kind 13 prints the owner's simple class name and its parameters. For example, owner Foo with
     * entries "a=1" and "b=2" gives "Foo{a=1, b=2}". Kind 25 prints the map in secondary.
     */
    override fun toString(): String {
        when (kind) {
            13 -> {
                val builder = StringBuilder(100)
                builder.append(secondary!!.javaClass.simpleName)
                builder.append('{')
                val names = primary as ArrayList<*>
                val size = names.size
                for (i in 0 until size) {
                    builder.append(names[i] as String?)
                    if (i < size - 1) {
                        builder.append(", ")
                    }
                }
                return builder.append('}').toString()
            }
            25 -> return (secondary as HashMap<*, *>).toString()
            else -> return super.toString()
        }
    }

    /**
     * Reads the target from primary. Target 2 failing with a cancellation goes to
     * logVideoCaptureFailed; any other failure is logged as a warning with the target's readable
     * name.
     */
    override fun onFailure(e: Throwable) {
        when (kind) {
            4 -> {
                val target = (primary as OutputTarget).target
                if (target == 2 && e is CancellationException) {
                    Logger.logVideoCaptureFailed("SurfaceProcessorNode")
                } else {
                    Logger.warn("SurfaceProcessorNode",
                        "Downstream node failed to provide Surface. Target: "
                            + TargetUtils.getHumanReadableName(target), e)
                }
            }
            else -> {
                val target = (primary as OutputTarget).target
                if (target == 2 && e is CancellationException) {
                    Logger.logVideoCaptureFailed("DualSurfaceProcessorNode")
                } else {
                    Logger.warn("DualSurfaceProcessorNode",
                        "Downstream node failed to provide Surface. Target: "
                            + TargetUtils.getHumanReadableName(target), e)
                }
            }
        }
    }

    /**
     * Caches the answer in the glyph info: state 0 means not yet checked, 2 renderable and 1 not.
     * Later calls return the stored state without measuring.
     */
    fun canRenderGlyphs(text: CharSequence, start: Int, end: Int, glyphInfo: GlyphInfo): Boolean {
        if (glyphInfo.renderState == 0) {
            val checker = secondary as GlyphChecker
            val metadata = glyphInfo.metadata()
            val offset = metadata.fieldOffset(8)
            if (offset != 0) {
                metadata.buffer.getShort(offset + metadata.position)
            }
            // The builder from GlyphChecker.BUILDER is created if absent and cleared before use,
            // then filled with text from start (inclusive) to end (exclusive).
            val builders = GlyphChecker.BUILDER
            if (builders.get() === null)
                builders.set(StringBuilder())
            val builder = builders.get()
            builder.setLength(0)
            for (i in start until end)
                builder.append(text[i])
            glyphInfo.renderState = if (checker.paint.hasGlyph(builder.toString())) 2 else 1
        }
        return glyphInfo.renderState == 2
    }

    /**
     * The key may encrypt and decrypt, with subject "CN=" plus the alias, a SHA-256 digest, ECB
     * with PKCS1 padding, serial 1 and the given validity window.
     */
    fun createKeySpec(notBefore: Calendar, notAfter: Calendar): KeyGenParameterSpec {
        val alias = primary as String
        return KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setCertificateSubject(X500Principal(Texts.concat("CN=", alias)))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .setCertificateSerialNumber(BigInteger.ONE)
                .setCertificateNotBefore(notBefore.time)
                .setCertificateNotAfter(notAfter.time)
                .build()
    }

    /**
     * Code 0 delivers the value to the callback; any other code delivers a failure carrying that
     * code. Both run through the executor.
     */
    fun notifyResult(result: FetchResult) {
        val code = result.code
        val executor = secondary as CallbackExecutor
        val callback = primary as ResultCallback
        if (code == 0) {
            executor.execute(ResultDelivery(5, callback, result.value))
        } else {
            executor.execute(FailureTask(callback, code))
        }
    }

    @Throws(CameraAccessExceptionCompat::class)
    open fun openCamera2(cameraId: String, executor: DelegatingExecutor, stateCallback: CameraDevice.StateCallback) {
        // The state callback is wrapped so it is dispatched through the executor; the handler
        // comes from the linked kind-17 instance and may be null.
        val adapter = StateCallbackExecutorWrapper(executor, stateCallback)
        val handlerHolder = secondary as TaggedDispatcher
        try {
            (primary as CameraManager).openCamera(
                cameraId,
                adapter,
                handlerHolder.primary as Handler?
            )
        } catch (e: CameraAccessException) {
            throw CameraAccessExceptionCompat.toCameraAccessExceptionCompat(e)
        }
    }

    /**
     * Reuses the wrapper already mapped to the callback, so adding the same callback again keeps
     * the executor it was first added with. The map is updated under its lock before the platform
     * registration.
     */
    open fun addAvailabilityCallback(executor: Executor?, callback: CameraManager.AvailabilityCallback?) {
        if (executor === null)
            throw IllegalArgumentException("executor was null")
        val registry = secondary as TaggedDispatcher
        val callbacks = registry.secondary as HashMap<Any?, Any?>
        val wrapper = synchronized(callbacks) {
            var existing = callbacks.get(callback) as AvailabilityCallbackExecutorWrapper?
            if (existing == null) {
                existing = AvailabilityCallbackExecutorWrapper(executor, callback)
                callbacks.put(callback, existing)
            }
            existing
        }
        (primary as CameraManager).registerAvailabilityCallback(wrapper, registry.primary as Handler?)
    }

    companion object {
        @JvmStatic
        fun describeInstantiationProblem(type: Class<*>): String? {
            val modifiers = type.modifiers
            if (Modifier.isInterface(modifiers)) {
                return "Interfaces can't be instantiated! Register an InstanceCreator or a TypeAdapter for this type. Interface name: " +
                    type.name
            }
            if (Modifier.isAbstract(modifiers)) {
                return "Abstract classes can't be instantiated! Adjust the R8 configuration or register an InstanceCreator or a TypeAdapter for this type. Class name: " +
                    type.name + "\nSee " +
                    "https://github.com/google/gson/blob/main/Troubleshooting.md#" + "r8-abstract-class"
            }
            return null
        }

        // Deletes a whole emoji span when the cursor touches it or sits inside it.
        @JvmStatic
        fun deleteSpanAtSelection(editable: Editable, event: KeyEvent, forwardDelete: Boolean): Boolean {
            // Acts only on a key event with no modifier keys and a collapsed cursor; a selection
            // range or a missing selection returns false.
            if (KeyEvent.metaStateHasNoModifiers(event.metaState)) {
                val selectionStart = Selection.getSelectionStart(editable)
                val selectionEnd = Selection.getSelectionEnd(editable)
                if (selectionStart != -1 && selectionEnd != -1 && selectionStart == selectionEnd) {
                    val spans = editable.getSpans(selectionStart, selectionEnd, EmojiSpan::class.java)
                    if (spans != null && spans.size > 0) {
                        for (span in spans) {
                            val spanStart = editable.getSpanStart(span)
                            val spanEnd = editable.getSpanEnd(span)
                            // Forward delete matches a span starting at the cursor, backspace one
                            // ending at it, and either matches a cursor strictly inside. For
                            // example, with span 4..6, backspace at 6 or any delete at 5 removes
                            // 4..6, while backspace at 4 matches nothing.
                            if (forwardDelete && spanStart == selectionStart || !forwardDelete && spanEnd == selectionStart
                                || selectionStart > spanStart && selectionStart < spanEnd) {
                                // Only the first matching span is deleted, and true reports the
                                // key as handled.
                                editable.delete(spanStart, spanEnd)
                                return true
                            }
                        }
                    }
                }
            }
            return false
        }
    }
}
