/*
 * Tests TaggedDispatcher as a primitive registry and as a key store helper. Registration accepts a
 * repeat of an equal constructor or of the same wrapper object, but rejects a different wrapper
 * for a class that is already taken. Copying a PrimitiveRegistry leaves the source's maps
 * unchanged. The key test installs a device key store, checks that key creation leaves the default
 * locale and an existing key as they were, and unwraps an RSA-wrapped AES secret.
 */
package app.runtime

import com.google.crypto.tink.internal.PrimitiveConstructor
import com.google.crypto.tink.internal.PrimitiveConstructorIndex
import com.google.crypto.tink.internal.PrimitiveRegistry
import crypto.PrimitiveWrapper
import devicekeystore.DeviceKeyStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class CryptoTest {
    /**
     * Wrapper has no equals override, so two Wrappers for the same class are different
     * registrations.
     */
    class Wrapper(private val input: Class<String>) : PrimitiveWrapper<String, Any> {
        override fun inputClass() = input
    }

    @Test
    fun registryAcceptsEqualRegistrationsAndRejectsOthers() {
        val registry = TaggedDispatcher(24)
        registry.registerPrimitiveConstructor(PrimitiveConstructor(String::class.java, Int::class.java))
        // An equal but separate constructor for the same pair of classes is accepted without
        // error. The keys of secondary are such pairs.
        registry.registerPrimitiveConstructor(PrimitiveConstructor(String::class.java, Int::class.java))
        registry.registerPrimitiveConstructor(PrimitiveConstructor(String::class.java, Long::class.java))
        assertEquals(setOf(PrimitiveConstructorIndex(String::class.java, Int::class.java), PrimitiveConstructorIndex(String::class.java, Long::class.java)),
            (registry.secondary as Map<*, *>).keys)
        val wrapper = Wrapper(String::class.java)
        registry.registerPrimitiveWrapper(wrapper)
        registry.registerPrimitiveWrapper(wrapper)
        // A second Wrapper object for String input conflicts with the first and throws.
        assertThrows(GeneralSecurityException::class.java) { registry.registerPrimitiveWrapper(Wrapper(String::class.java)) }
        assertEquals("wrapper must be non-null",
            assertThrows(NullPointerException::class.java) { registry.registerPrimitiveWrapper(null) }.message)
    }

    @Test
    fun copiedRegistryLeavesItsSourceUnchanged() {
        val source = PrimitiveRegistry(hashMapOf(), hashMapOf())
        // Built from an existing registry; registrations on the copy must not reach the source's
        // maps.
        val copy = TaggedDispatcher(source)
        copy.registerPrimitiveConstructor(PrimitiveConstructor(String::class.java, Int::class.java))
        copy.registerPrimitiveWrapper(Wrapper(String::class.java))
        assertTrue(source.constructors.isEmpty() && source.wrappers.isEmpty())
    }

    @Test
    fun keyIsMadeOnceAndUnwrapsWhatItsPublicKeyWrapped() {
        DeviceKeyStore.install()
        val context = RuntimeEnvironment.getApplication()
        // The locale is changed first so the test can check that it is still the default after
        // construction.
        Locale.setDefault(Locale.FRANCE)
        val storage = TaggedDispatcher(context)
        assertEquals(Locale.FRANCE, Locale.getDefault())
        val alias = "app.runtime.FlutterSecureStoragePluginKey"
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val key = keyStore.getKey(alias, null)
        // A second construction must keep the existing key rather than replace it.
        TaggedDispatcher(context)
        assertEquals(key, keyStore.getKey(alias, null))

        // Wraps with the key's public key using PKCS#1 padding; unwrapKey must return the same 16
        // bytes.
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.WRAP_MODE, keyStore.getCertificate(alias).publicKey)
        val secret = ByteArray(16) { it.toByte() }
        assertArrayEquals(secret, storage.unwrapKey(cipher.wrap(SecretKeySpec(secret, "AES"))).encoded)

        // With the entry deleted, unwrapping fails with a message that names the alias.
        keyStore.deleteEntry(alias)
        assertEquals("No key found under alias: $alias", assertThrows(Exception::class.java) { storage.unwrapKey(secret) }.message)
    }
}
