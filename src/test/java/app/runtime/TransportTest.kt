/*
 * Tests three TaggedDispatcher roles over the transport runtime. An upload-task dispatcher reads
 * the persisted events of one transport context, joined with their metadata and capped by the
 * store's batch setting. A discovery dispatcher maps backend names to factory class names and
 * instantiates the factory for a name. A provider dispatcher builds a BackendRegistry from an
 * instance provider and a context-factory provider. Rows are inserted with raw SQL inside one
 * transaction.
 */
package app.runtime

import backends.BackendRegistry
import backends.ContextFactoryProvider
import com.google.android.datatransport.cct.CctBackendFactory
import events.TransportContext
import eventstore.EventStore
import eventstore.PersistedEvent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import provider.InstanceProvider
import scheduling.UploadTask

@RunWith(RobolectricTestRunner::class)
class TransportTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun executeReadsOneContextsEventsWithTheirMetadataUpToTheBatchLimit() {
        // Config(2) caps one read at two events, which is why only ids 1 and 2 come back although
        // context 1 holds three.
        val store = EventStore(context, EventStore.Config(2))
        val cct = TransportContext("cct", 1)
        // Context 1 is backend cct at priority 1, matching the TransportContext above. Context 2
        // shares the backend name but has priority 2, so its event 4 and metadata k3 must not
        // appear.
        store.inTransaction { db ->
            val contexts = "INSERT INTO transport_contexts (_id, backend_name, priority) VALUES (?, ?, ?)"
            db.execSQL(contexts, arrayOf(1, "cct", 1))
            db.execSQL(contexts, arrayOf(2, "cct", 2))
            val events = "INSERT INTO events (_id, context_id, transport_name, timestamp_ms, uptime_ms, " +
                "payload_encoding, payload, code, inline) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1)"
            // Event 1 fills every optional column, while events 2 and 3 leave encoding, payload
            // and code null to check how nulls read back.
            db.execSQL(events, arrayOf(1, 1, "a", 10, 11, "proto", byteArrayOf(1, 2), 7))
            db.execSQL(events, arrayOf(2, 1, "b", 20, 21, null, null, null))
            db.execSQL(events, arrayOf(3, 1, "c", 30, 31, null, null, null))
            db.execSQL(events, arrayOf(4, 2, "d", 40, 41, null, null, null))
            val metadata = "INSERT INTO event_metadata (event_id, name, value) VALUES (?, ?, ?)"
            db.execSQL(metadata, arrayOf(1, "k1", "v1"))
            db.execSQL(metadata, arrayOf(1, "k2", "v2"))
            db.execSQL(metadata, arrayOf(4, "k3", "v3"))
        }

        // execute runs the read against the store for the cct context at priority 1 and returns
        // the events as a list.
        val read = TaggedDispatcher(UploadTask(store), cct, 0, false).execute() as List<PersistedEvent>

        // Ids 1 and 2 come back in that order, and each event carries the requested context.
        assertEquals(listOf(1L, 2L), read.map { it.id })
        assertEquals(listOf(cct, cct), read.map { it.context })
        val first = read[0].event
        assertEquals(listOf("a", 10L, 11L, "proto", 7), listOf(first.transportName, first.eventMillis,
            first.uptimeMillis, first.encoding, first.code))
        assertArrayEquals(byteArrayOf(1, 2), first.payload)
        assertEquals(mapOf("k1" to "v1", "k2" to "v2"), first.metadata)
        val second = read[1].event
        // Null columns read back as null fields, and an event with no metadata rows gets an empty
        // map, not null.
        assertEquals(listOf("b", null, null, null), listOf(second.transportName, second.encoding, second.payload, second.code))
        assertEquals(emptyMap<String, String>(), second.metadata)
        // A context matching no stored row yields an empty list rather than an error.
        assertEquals(emptyList<PersistedEvent>(),
            TaggedDispatcher(UploadTask(store), TransportContext("other", 1), 0, false).execute())
    }

    @Test
    fun createBackendFactoryServesManifestBackendsOnly() {
        val discovery = TaggedDispatcher(0, context)
        // The factory for cct is created from its class name, and the discovered map then holds
        // that name-to-class-name pair.
        assertEquals(CctBackendFactory::class.java, discovery.createBackendFactory("cct")!!.javaClass)
        assertEquals(mapOf("cct" to CctBackendFactory::class.java.name), discovery.secondary)
        assertNull(discovery.createBackendFactory("other"))
        // A class name that cannot be loaded makes createBackendFactory return null rather than
        // throw.
        discovery.secondary = mapOf("gone" to "com.example.MissingBackendFactory")
        assertNull(discovery.createBackendFactory("gone"))
    }

    @Test
    fun getBuildsRegistryOverProviderContext() {
        // get builds the registry, whose context is the same application instance the instance
        // provider was given.
        val registry = TaggedDispatcher(InstanceProvider(context), ContextFactoryProvider(), 0, false).get()
        assertSame(context, (registry as BackendRegistry).context)
    }
}
