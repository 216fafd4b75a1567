// Stand-in for Gson's internal constructor classes under their shrunk names; the filter rules hand
// on to the served Gson's ReflectionAccessFilterHelper.
package com.google.gson.internal

import com.google.gson.JsonIOException
import com.google.gson.ReflectionAccessFilter
import java.lang.reflect.AccessibleObject
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.EnumMap
import java.util.EnumSet

/** Creates a new instance. */
fun interface k_2 {
    fun a(): Any?
}

/** Creates an empty EnumSet (0) or EnumMap (1) of the type's enum. */
class c_2(private val type: Type, private val kind: Int) : k_2 {
    override fun a(): Any? {
        val element = (type as? ParameterizedType)?.actualTypeArguments?.get(0) as? Class<*>
            ?: throw JsonIOException("Invalid " + (if (kind == 0) "EnumSet" else "EnumMap") + " type: " + type)
        val enumClass = element as Class<Nothing>
        return if (kind == 0) EnumSet.noneOf(enumClass) else EnumMap<Nothing, Any?>(enumClass)
    }
}

/** A creator that throws JsonIOException with [message]. */
class b_2(private val message: String, private val kind: Int) : k_2 {
    override fun a(): Any? = throw JsonIOException(message)
}

object a_2 {
    @JvmStatic
    fun f(filters: List<*>, type: Class<*>): ReflectionAccessFilter.FilterResult =
        ReflectionAccessFilterHelper.getFilterResult(filters as List<ReflectionAccessFilter>, type)
}

class n_2 {
    /** Whether reflection may access [accessible] on [obj]. */
    fun a(obj: Any?, accessible: AccessibleObject) = ReflectionAccessFilterHelper.canAccess(accessible, obj)

    companion object {
        @JvmField val a = n_2()
    }
}
