package backends

import android.content.Context

/** The transport backends of an application context. */
class BackendRegistry(@JvmField val context: Context, @JvmField val contextFactory: ContextFactory)

/** Makes the creation contexts of backends. */
class ContextFactory

class ContextFactoryProvider {
    /**
     * Each call makes a new ContextFactory; none is cached.
     */
    fun get() = ContextFactory()
}
