/*
 * Wraps a reflected type and resolves its raw class.
 */
package reflect

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/** A type and its raw class. */
class TypeInfo<T>(@JvmField val type: Type) {
    /**
     * For List<String> this gives List. Wildcards and type variables throw.
     */
    @JvmField
    val rawType: Class<in T> = when (type) {
        is Class<*> -> type as Class<in T>
        is ParameterizedType -> type.rawType as Class<in T>
        else -> throw IllegalArgumentException("Expected a Class or ParameterizedType, but <$type> is of type " + type.javaClass.name)
    }
}
