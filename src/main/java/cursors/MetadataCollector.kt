package cursors

import android.database.Cursor
import eventstore.DbFunction
import eventstore.Metadata

/** Collects (event_id, name, value) rows into the metadata of each event id. */
class MetadataCollector(private val metadata: HashMap<Long, Set<Metadata>>) : DbFunction<Cursor, Any?> {
    override fun apply(paramObject: Cursor): Any? {
        while (paramObject.moveToNext()) {
            val set = metadata.getOrPut(paramObject.getLong(0)) { HashSet() } as MutableSet<Metadata>
            set.add(Metadata(paramObject.getString(1), paramObject.getString(2)))
        }
        return null
    }
}
