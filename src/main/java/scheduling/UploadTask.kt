package scheduling

import eventstore.EventStore

/** Uploads the events of a store. */
class UploadTask(@JvmField val store: EventStore)
