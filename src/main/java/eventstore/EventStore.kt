/*
 * Keeps events in a SQLite database of three tables: transport contexts, events that refer to a
 * context, and metadata rows that refer to an event. Callers run their work through inTransaction,
 * which commits only when the function returns normally. They read results with withCursor, which
 * closes the cursor afterwards. findContextId looks up a context's row by backend name and
 * priority. Events cannot be changed in place; they are copied into a Builder and rebuilt.
 */
package eventstore

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import events.TransportContext

fun interface DbFunction<in A, out B> {
    fun apply(input: A): B
}

/** A metadata entry of an event. */
data class Metadata(val key: String, val value: String)

/** An event and its metadata. */
data class Event(val transportName: String, val eventMillis: Long, val uptimeMillis: Long, val encoding: String?,
                 val payload: ByteArray?, val code: Int?, val metadata: Map<String, String>) {
    /**
     * The metadata entries are copied into the builder's own map, so adding entries there leaves
     * this event unchanged.
     */
    fun toBuilder() = Builder(transportName, eventMillis, uptimeMillis, encoding, payload, code).also { it.metadata.putAll(metadata) }

    class Builder(private val transportName: String, private val eventMillis: Long, private val uptimeMillis: Long,
                  private val encoding: String?, private val payload: ByteArray?, private val code: Int?) {
        /**
         * Keeps insertion order, and a repeated name overwrites its earlier value. build copies
         * the map, so later additions never reach events already built.
         */
        internal val metadata = LinkedHashMap<String, String>()

        /** Adds a metadata entry. */
        fun addMetadata(name: String, value: String) = apply { metadata[name] = value }

        /** Builds the event. */
        fun build() = Event(transportName, eventMillis, uptimeMillis, encoding, payload, code, LinkedHashMap(metadata))
    }
}

/** A stored event: its row id, its context and the event. */
data class PersistedEvent(val id: Long, val context: TransportContext, val event: Event)

/** The event database. */
class EventStore(context: Context, @JvmField val config: Config) {
    class Config(@JvmField val batchLimit: Int)

    /**
     * Version 1 with an empty onUpgrade, so the schema is only the one that onCreate makes.
     */
    private val helper = object : SQLiteOpenHelper(context, "events.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL REFERENCES transport_contexts(_id), " +
                "transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL, uptime_ms INTEGER NOT NULL, payload_encoding TEXT, " +
                "payload BLOB, code INTEGER, inline BOOLEAN NOT NULL DEFAULT 1)")
            db.execSQL("CREATE TABLE event_metadata (_id INTEGER PRIMARY KEY, event_id INTEGER NOT NULL REFERENCES events(_id), " +
                "name TEXT NOT NULL, value TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /** Runs [function] in one transaction, committed when it returns. */
    fun <T> inTransaction(function: DbFunction<SQLiteDatabase, T>): T {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            // setTransactionSuccessful runs only after apply returns. If apply throws,
            // endTransaction in finally rolls the work back and the exception propagates to the
            // caller.
            return function.apply(db).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    /**
     * findContextId binds priority as text. Because the column has INTEGER affinity, SQLite
     * converts that text before comparing, so it still matches the stored number.
     */
    companion object {
        /** The row id of the context, or null when it has none. */
        @JvmStatic
        fun findContextId(db: SQLiteDatabase, context: TransportContext): Long? =
            withCursor(db.rawQuery("SELECT _id FROM transport_contexts WHERE backend_name = ? AND priority = ?",
                arrayOf(context.backendName, context.priority.toString()))) { if (it.moveToNext()) it.getLong(0) else null }

        /** Applies [function] to the cursor, then closes it. */
        @JvmStatic
        fun <T> withCursor(cursor: Cursor, function: DbFunction<Cursor, T>): T = cursor.use { function.apply(it) }
    }
}
