// Stand-in for Tink's internal registry classes under their shrunk names (Tink's own jar holds them
// under other names): a primitive constructor, its registry key and the registry's two maps.
package com.google.crypto.tink.internal

/** A primitive constructor: key class [a] to primitive class [b]. */
data class p_2(@JvmField val a: Class<*>, @JvmField val b: Class<*>)

/** A registry key: key class and primitive class. */
data class r_2(val keyClass: Class<*>, val primitiveClass: Class<*>)

/** A registry: constructors [a] and wrappers [b]. */
class s_2(@JvmField val a: Map<Any?, Any?>, @JvmField val b: Map<Any?, Any?>)
