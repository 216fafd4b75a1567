package cursors

import android.database.Cursor
import eventstore.DbFunction
import eventstore.Metadata

/** Collects (event_id, name, value) rows into the metadata of each event id. */
class MetadataCollector(private val metadata: HashMap<Long, Set<Metadata>>) : DbFunction<Cursor, Any?> {
    /**
     * Always returns null; the result is the map passed in.
     */
    override fun apply(cursor: Cursor): Any? {
        while (cursor.moveToNext()) {
            // Rows of one event id merge into one set; a duplicate name-value pair collapses.
            val set = metadata.getOrPut(cursor.getLong(0)) { HashSet() } as MutableSet<Metadata>
            set.add(Metadata(cursor.getString(1), cursor.getString(2)))
        }
        return null
    }
}
