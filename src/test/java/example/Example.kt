/*
 * Runs several TaggedDispatcher roles once and prints what they return: a description of an Order
 * with two parameters, backend factory lookups for a known and an unknown name, and key storage
 * over the AndroidKeyStore.
 */
package example

import app.runtime.TaggedDispatcher
import devicekeystore.DeviceKeyStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** Builds TaggedDispatchers of a few kinds, calls them and prints what came back. */
@RunWith(RobolectricTestRunner::class)
class Example {
    class Order

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val description = TaggedDispatcher(Order())
        description.addParameter("id", 42)
        description.addParameter("items", 3)
        println("description: $description")

        println("backend for \"cct\": " + TaggedDispatcher(0, context).createBackendFactory("cct"))
        // An unknown backend name gives null, which is what gets printed.
        println("backend for \"other\": " + TaggedDispatcher(0, context).createBackendFactory("other"))

        // Must run before the AndroidKeyStore KeyStore is loaded below.
        DeviceKeyStore.install()
        val storage = TaggedDispatcher(context)
        // The certificate stored under the storage's alias supplies the RSA public key. Wrapping
        // with it and unwrapping through the storage returns the same sixteen AES key bytes.
        val certificate = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getCertificate(storage.getKeyAlias())
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.WRAP_MODE, certificate.publicKey)
        val secret = SecretKeySpec("sixteen byte key".toByteArray(), "AES")
        println("key alias: " + storage.getKeyAlias())
        println("unwrapped AES key: " + String(storage.unwrapKey(cipher.wrap(secret)).encoded))
    }
}
