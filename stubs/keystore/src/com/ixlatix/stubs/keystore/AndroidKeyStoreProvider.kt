// AndroidKeyStore stand-in. Robolectric has no AndroidKeyStore: KeyStore.getInstance("AndroidKeyStore") and
// KeyPairGenerator.getInstance("RSA", "AndroidKeyStore") throw there. This JCA provider of that name keeps RSA
// key pairs by alias in a process-wide map (no certificates: nothing reads them), so PulseCryptoStore runs
// unchanged. The Robolectric host application installs it.
package com.ixlatix.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

/**
 * Registers a KeyStore and an RSA KeyPairGenerator service under the AndroidKeyStore name, both
 * backed by the shared keys map.
 */
class AndroidKeyStoreProvider : Provider(NAME, "1.0", "AndroidKeyStore stand-in") {
    init {
        putService(SpiService(this, "KeyStore", NAME) { Store() })
        putService(SpiService(this, "KeyPairGenerator", "RSA") { RsaGenerator() })
    }

    private class SpiService(provider: Provider, type: String, algorithm: String, private val create: () -> Any) :
        Provider.Service(provider, type, algorithm, AndroidKeyStoreProvider::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Importing a key entry throws here, unlike the real AndroidKeyStore, which accepts
         * imported entries.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null

        private fun unsupported(): Nothing = throw UnsupportedOperationException("keys come only from KeyPairGenerator")
    }

    /** Generates with the JDK's RSA generator and stores the pair under the spec's alias (replacing an old one). */
    private class RsaGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
        }

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "KeyPairGenerator not initialized" }
            val size = spec.keySize.takeIf { it > 0 } ?: 2048
            // The pair comes from the JDK generator, so the spec's purposes, paddings and digests
            // are not enforced and the private key can be exported, unlike a real AndroidKeyStore
            // key, whose getEncoded gives null.
            val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(size) }.generateKeyPair()
            keys[spec.keystoreAlias] = pair
            return pair
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** The device's keys, by alias. */
        val keys = ConcurrentHashMap<String, KeyPair>()

        /** Idempotent. Replaces a provider of the name left by another Robolectric sandbox's class loader. */
        @Synchronized
        fun install() {
            val existing = Security.getProvider(NAME)
            if (existing is AndroidKeyStoreProvider) return
            if (existing != null) Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}
