/*
 * Registers a JCA provider named AndroidKeyStore that serves a KeyStore and an AES KeyGenerator,
 * both backed by one in-memory map. AesGenerator writes each new key into that map under the
 * spec's keystore alias, and Store reads, lists and deletes entries from the same map. A key made
 * through the generator is therefore found by a later KeyStore lookup. install must run before any
 * code asks for the AndroidKeyStore provider. Entries stay for the life of the JVM unless deleted
 * through Store.
 */
package com.qualevio.multitenant

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Stands in for the device's AndroidKeyStore, which Robolectric's host lacks: the keys that
 * EncryptedSharedPreferences (unnamed/SecurePreferences) asks for are kept in memory.
 */
object FakeAndroidKeyStore {
    /**
     * Shared by every Store and AesGenerator instance, so keys survive from one test to the next
     * within the same JVM.
     */
    private val keys = HashMap<String, Key>()

    fun install() {
        // Returns early if a provider with that name is already registered, so repeated calls add
        // it only once.
        if (Security.getProvider("AndroidKeyStore") != null) return
        Security.addProvider(object : Provider("AndroidKeyStore", 1.0, "in-memory keys for tests") {
            init {
                // The JCA creates these classes from their names by reflection, which is why Store
                // and AesGenerator are public nested classes with no-argument constructors.
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                put("KeyGenerator.AES", AesGenerator::class.java.name)
            }
        })
    }

    class Store : KeyStoreSpi() {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * No creation time is stored, so any existing alias reports the current time.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) {
            // Raw key bytes are always wrapped as an AES SecretKeySpec.
            keys[alias] = SecretKeySpec(key, "AES")
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {}
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        /**
         * Enumerates a copy of the alias set, so later changes to the map do not affect an
         * enumeration already handed out.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Storing and loading do nothing; all state lives only in keys.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private val random = SecureRandom()

        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Only the parameter form of init is kept; params that are not a KeyGenParameterSpec
            // throw ClassCastException.
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineGenerateKey(): SecretKey {
            // Generating before the parameter form of init throws, because spec is still null.
            val spec = spec!!
            // keySize is given in bits, so a 256-bit spec yields 32 random bytes.
            val bytes = ByteArray(spec.keySize / 8).also { random.nextBytes(it) }
            // Storing under keystoreAlias is what lets Store find the generated key afterwards.
            return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it }
        }
    }
}
