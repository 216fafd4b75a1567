// Stand-in for Gson's enum and failing object constructors: the served Gson holds them only as
// unnamed classes.
package com.google.gson.internal

import com.google.gson.JsonIOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.EnumMap
import java.util.EnumSet

/** Creates an empty EnumSet (0) or EnumMap (1) of the type's enum. */
class EnumObjectConstructor(private val type: Type, private val kind: Int) : ObjectConstructor<Any?> {
    override fun construct(): Any? {
        val element = (type as? ParameterizedType)?.actualTypeArguments?.get(0) as? Class<*>
            ?: throw JsonIOException("Invalid " + (if (kind == 0) "EnumSet" else "EnumMap") + " type: " + type)
        val enumClass = element as Class<Nothing>
        return if (kind == 0) EnumSet.noneOf(enumClass) else EnumMap<Nothing, Any?>(enumClass)
    }
}

/** A creator that throws JsonIOException with [message]. */
class ThrowingObjectConstructor(private val message: String, private val kind: Int) : ObjectConstructor<Any?> {
    override fun construct(): Any? = throw JsonIOException(message)
}
