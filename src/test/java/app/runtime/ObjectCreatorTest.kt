/*
 * Exercises TaggedDispatcher as an object creator for types and as a builder of annotated keys.
 * The create helper builds a fresh dispatcher from the given reflection access filters, an empty
 * map, zero and false. It asks for the object constructor of a TypeInfo and calls construct at
 * once, so a creator that only fails when used still throws inside create. The tests cover
 * concrete defaults for collection interfaces and instances of classes lacking a usable
 * constructor. They also cover failing creators for interfaces, abstract classes and filtered
 * types, and a key builder whose built key ignores annotations added afterwards.
 */
package app.runtime

import com.google.gson.JsonIOException
import com.google.gson.ReflectionAccessFilter
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import reflect.TypeInfo
import java.lang.reflect.Type
import java.util.ArrayDeque
import java.util.EnumSet
import java.util.Queue
import java.util.SortedMap
import java.util.SortedSet
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.ConcurrentNavigableMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ObjectCreatorTest {
    class Plain
    class NoDefault(val x: Int)
    class Hidden private constructor()
    abstract class Shape

    private fun create(type: Type, vararg filters: ReflectionAccessFilter) =
        TaggedDispatcher(arrayListOf(*filters), HashMap<Any?, Any?>(), 0, false).findObjectConstructor(TypeInfo<Any>(type)).construct()

    /**
     * The anonymous TypeToken subclass captures T's full generic type, such as EnumSet<TimeUnit>
     * with its argument, which a plain class literal would lose.
     */
    private inline fun <reified T> typeOf(): Type = object : TypeToken<T>() {}.type

    @Test
    fun createsInstancesOfEachKindOfType() {
        // An EnumSet needs its element type from the generic argument; the result equals an empty
        // set of TimeUnit.
        assertEquals(EnumSet.noneOf(TimeUnit::class.java), create(typeOf<EnumSet<TimeUnit>>()))
        assertTrue(create(Plain::class.java) is Plain)
        // NoDefault has no no-argument constructor, yet an instance comes back with x at its zero
        // default, so it was made without running any of its constructors.
        assertEquals(0, (create(NoDefault::class.java) as NoDefault).x)
        // Each declared type maps to the concrete class expected, and more specific interfaces
        // such as SortedSet or ConcurrentNavigableMap get their own entries. Map<String, Int>
        // expects LinkedTreeMap while Map<Int, Int> expects LinkedHashMap, so the key type decides
        // the implementation.
        val defaults = mapOf(typeOf<SortedSet<String>>() to TreeSet::class.java, typeOf<Set<String>>() to LinkedHashSet::class.java,
            typeOf<Queue<String>>() to ArrayDeque::class.java, typeOf<List<String>>() to ArrayList::class.java,
            typeOf<ConcurrentNavigableMap<String, Int>>() to ConcurrentSkipListMap::class.java,
            typeOf<ConcurrentMap<String, Int>>() to ConcurrentHashMap::class.java,
            typeOf<SortedMap<String, Int>>() to TreeMap::class.java, typeOf<Map<Int, Int>>() to LinkedHashMap::class.java,
            typeOf<Map<String, Int>>() to LinkedTreeMap::class.java)
        // The type's text is the assertion message, naming the entry that failed; assertSame
        // compares the exact runtime class, so a subclass would not pass.
        for ((type, expected) in defaults) assertSame(type.toString(), expected, create(type)!!.javaClass)
    }

    @Test
    fun interfacesAbstractClassesAndFilteredTypesGetFailingCreators() {
        // Runnable is an interface, so the creator fails with a message that starts with the
        // interface wording.
        val notInterface = assertThrows(JsonIOException::class.java) { create(Runnable::class.java) }
        assertTrue(notInterface.message!!.startsWith("Interfaces can't be instantiated!"))
        val notAbstract = assertThrows(JsonIOException::class.java) { create(Shape::class.java) }
        assertTrue(notAbstract.message!!.startsWith("Abstract classes can't be instantiated!"))
        // A filter returning BLOCK_ALL for every class forbids both reflection and the Unsafe
        // allocation that NoDefault would otherwise get.
        val blockAll = ReflectionAccessFilter { ReflectionAccessFilter.FilterResult.BLOCK_ALL }
        val noUnsafe = assertThrows(JsonIOException::class.java) { create(NoDefault::class.java, blockAll) }
        assertTrue(noUnsafe.message!!.contains("ReflectionAccessFilter does not permit using reflection or Unsafe"))
        // BLOCK_INACCESSIBLE refuses Hidden's private constructor, yet Plain's public no-argument
        // constructor is still allowed, as the last check shows.
        val blockInaccessible = ReflectionAccessFilter { ReflectionAccessFilter.FilterResult.BLOCK_INACCESSIBLE }
        val noConstructor = assertThrows(JsonIOException::class.java) { create(Hidden::class.java, blockInaccessible) }
        assertTrue(noConstructor.message!!.startsWith("Unable to invoke no-args constructor of " + Hidden::class.java))
        assertTrue(create(Plain::class.java, blockInaccessible) is Plain)
    }

    @Test
    fun annotatedKeyKeepsTheLastAnnotationOfEachTypeUntilBuilt() {
        // Runnable and Supplier both carry FunctionalInterface, giving two annotations of the same
        // annotation type.
        val runnable = Runnable::class.java.getAnnotation(FunctionalInterface::class.java) as java.lang.annotation.Annotation
        val supplier = java.util.function.Supplier::class.java.getAnnotation(FunctionalInterface::class.java) as java.lang.annotation.Annotation
        // Before any annotation is added, build2 yields a key with the name and an empty
        // annotation map.
        val builder = TaggedDispatcher(0, "name")
        assertEquals(AnnotatedKey("name", emptyMap<Any, Any>()), builder.build2())
        builder.addAnnotation(runnable)
        // A second annotation of the same type replaces the first, so the map keeps only the last
        // one added for that type.
        builder.addAnnotation(supplier)
        val key = builder.build2()
        // Adding Deprecated after build2 leaves the key already built unchanged: its key set stays
        // just FunctionalInterface.
        builder.addAnnotation(Thread::class.java.getMethod("stop").getAnnotation(java.lang.Deprecated::class.java) as java.lang.annotation.Annotation)
        assertEquals("name", key.name)
        assertEquals(setOf(FunctionalInterface::class.java), key.annotations.keys)
        assertSame(supplier, key.annotations[FunctionalInterface::class.java])
    }
}
