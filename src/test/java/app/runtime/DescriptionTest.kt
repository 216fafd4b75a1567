/*
 * Checks TaggedDispatcher's toString in two shapes: an owner's simple class name followed by its
 * added parameters in insertion order, and a bare map.
 */
package app.runtime

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DescriptionTest {
    class Owner

    @Test
    fun describesOwnerWithItsParameters() {
        val description = TaggedDispatcher(Owner())
        description.addParameter("a", 1)
        description.addParameter("b", 2)
        assertEquals("Owner{a=1, b=2}", description.toString())
        // With the map constructor no owner name is printed, only the map's own rendering.
        assertEquals("{k=v}", TaggedDispatcher(25, hashMapOf("k" to "v"), null).toString())
    }
}
