// Stand-in for Tink's internal registry classes: the served Tink keeps the registry's maps and its
// key class private, where this code reads and builds them.
package com.google.crypto.tink.internal

/** A primitive constructor: [keyClass] to [primitiveClass]. */
data class PrimitiveConstructor(@JvmField val keyClass: Class<*>, @JvmField val primitiveClass: Class<*>)

/** A registry key: key class and primitive class. */
data class PrimitiveConstructorIndex(val keyClass: Class<*>, val primitiveClass: Class<*>)

/** A registry: its primitive constructors and wrappers. */
class PrimitiveRegistry(@JvmField val constructors: Map<Any?, Any?>, @JvmField val wrappers: Map<Any?, Any?>)
