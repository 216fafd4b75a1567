package reflection

import com.google.gson.internal.reflect.ReflectionHelper
import java.lang.reflect.Constructor

/**
 * hint matches the exception by class name, needing no reference to that class; any other
 * exception gives an empty string.
 */
object ReflectionStrings {
    /** Such as "java.util.ArrayList#ArrayList(int)". */
    @JvmStatic
    fun describe(constructor: Constructor<*>): String = ReflectionHelper.constructorToString(constructor)

    /** Where a reflection failure comes from the module system, the troubleshooting link. */
    @JvmStatic
    fun hint(e: Exception): String =
        if (e.javaClass.name == "java.lang.reflect.InaccessibleObjectException")
            "\nSee https://github.com/google/gson/blob/main/Troubleshooting.md#reflection-inaccessible"
        else ""
}
