/*
 * Keeps one device key bundle as JSON in a preferences DataStore and an RSA key pair in the
 * Android Keystore, and uses them to encrypt text for several devices. getOrCreateDeviceBundle
 * runs under a mutex and creates or refreshes the bundle. encryptForRecipients calls it so the
 * sender's own key always gets a wrapped copy, and decryptForDevice needs the keystore private key
 * under the same per-device alias. Each payload uses a fresh AES-256 GCM key, wrapped for each
 * recipient with RSA-OAEP, and the plaintext's SHA-256 hex is checked after decryption.
 */
package com.ixlatix.android.data.crypto

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Declared once at top level so every PulseCryptoStore instance shares the same DataStore for this
 * file name.
 */
internal val Context.cryptoDataStore by preferencesDataStore(name = "pulse_noir_crypto")

class PulseCryptoStore(
    private val context: Context,
) {
    // Extra fields in stored JSON are ignored, and null fields are left out when encoding.
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    // Two callers at once (e.g. the HELLOs to two peers connecting together) would otherwise both
    // find no bundle and each generate a key pair, leaving a bundle that does not match the key.
    private val bundleLock = Mutex()

    // Every path that creates or refreshes the bundle goes through here, so the
    // read-check-generate-save sequence in the locked method never interleaves.
    suspend fun getOrCreateDeviceBundle(deviceId: String): DeviceKeyBundle {
        return bundleLock.withLock { getOrCreateDeviceBundleLocked(deviceId) }
    }

    // Call only while holding bundleLock. If a stored bundle exists and the keystore still has the
    // key, ensureKeyAlias returns null and the stored bundle comes back unchanged.
    private suspend fun getOrCreateDeviceBundleLocked(deviceId: String): DeviceKeyBundle {
        val current = snapshot()
        if (current != null) {
            // A key made afresh for this deviceId (after a restore or a new deviceId) replaces the
            // bundle's public keys; the recovery code stays.
            val keyPair = ensureKeyAlias(deviceId) ?: return current
            val publicKey = Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP)
            return current.copy(publicKey = publicKey, signingPublicKey = publicKey, signedPreKey = publicKey, signedPreKeySignature = sha256(publicKey))
                .also { save(it) }
        }
        // Reached when nothing is stored or the stored JSON failed to decode; a new key pair is
        // generated even if the alias already has one.
        val keyPair = generateKeyPair(deviceId)
        val publicKey = Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP)
        val recoveryCode = generateRecoveryCode()
        // The arguments are positional: the same Base64 X.509 public key for the three key slots,
        // its SHA-256 hex, then the recovery code and its SHA-256 hex.
        val bundle = DeviceKeyBundle(
            publicKey,
            publicKey,
            publicKey,
            sha256(publicKey),
            recoveryCode,
            sha256(recoveryCode),
        )
        save(bundle)
        return bundle
    }

    // Reads only and never creates a bundle, so this is null until getOrCreateDeviceBundle has
    // saved one.
    suspend fun recoveryCode(): String? = snapshot()?.recoveryCode

    suspend fun encryptForRecipients(
        deviceId: String,
        recipientPublicKeys: Map<String, String>,
        plaintext: String,
    ): EncryptedPayload {
        // A new 256-bit key is made on every call, so no two payloads share a content key.
        val aesKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the provider picks one; it is read back from cipher.iv below, and
        // its default 128-bit tag matches the GCMParameterSpec used when decrypting.
        cipher.init(Cipher.ENCRYPT_MODE, aesKey)
        val ciphertext = cipher.doFinal(plaintext.toByteArray(StandardCharsets.UTF_8))

        // Each value must be a Base64 X.509 RSA public key; a malformed one throws and no payload
        // is returned.
        val wrappedKeys = recipientPublicKeys.mapValues { (_, publicKeyValue) ->
            wrapKey(aesKey, decodePublicKey(publicKeyValue))
        }.toMutableMap()
        // The sending device also gets a wrapped copy so it can read its own payload.
        val own = getOrCreateDeviceBundle(deviceId)
        // Written after the recipient entries, so it replaces any recipient entry stored under the
        // sender's own deviceId.
        wrappedKeys[deviceId] = wrapKey(aesKey, decodePublicKey(own.publicKey))

        return EncryptedPayload(
            iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP),
            ciphertext = Base64.encodeToString(ciphertext, Base64.NO_WRAP),
            wrappedKeys = wrappedKeys.toMap(),
            contentHash = sha256(plaintext),
        )
    }

    // Returns null when the payload has no entry for this device or the keystore has no private
    // key; a bad IV, a wrong key or a failed GCM tag check throws from the cipher instead.
    suspend fun decryptForDevice(
        deviceId: String,
        payload: EncryptedPayload,
    ): String? {
        val wrappedKey = payload.wrappedKeys[deviceId] ?: return null
        val privateKey = loadPrivateKey(deviceId) ?: return null
        val aesKey = unwrapKey(wrappedKey, privateKey)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            aesKey,
            GCMParameterSpec(128, Base64.decode(payload.iv, Base64.NO_WRAP)),
        )
        val plaintext = cipher.doFinal(Base64.decode(payload.ciphertext, Base64.NO_WRAP)).toString(StandardCharsets.UTF_8)
        // A plaintext whose hash differs from contentHash yields null rather than text.
        return if (sha256(plaintext) == payload.contentHash) plaintext else null
    }

    // Deleting the alias and clearing the store first means the locked method finds no bundle and
    // makes a new key pair and a new recovery code.
    suspend fun rotateBundle(deviceId: String): DeviceKeyBundle {
        deleteAlias(deviceId)
        clear()
        return getOrCreateDeviceBundle(deviceId)
    }

    // Reads one value and stops; an IOException reads as empty, and undecodable JSON gives null,
    // so both look like "no bundle" to callers.
    private suspend fun snapshot(): DeviceKeyBundle? {
        return context.cryptoDataStore.data
            .catch { cause ->
                if (cause is IOException) emit(emptyPreferences()) else throw cause
            }
            .map { preferences ->
                preferences[Keys.bundle]?.let { value ->
                    runCatching { json.decodeFromString(DeviceKeyBundle.serializer(), value) }.getOrNull()
                }
            }
            .first()
    }

    private suspend fun save(bundle: DeviceKeyBundle) {
        context.cryptoDataStore.edit { preferences ->
            preferences[Keys.bundle] = json.encodeToString(DeviceKeyBundle.serializer(), bundle)
        }
    }

    private suspend fun clear() {
        context.cryptoDataStore.edit { preferences -> preferences.clear() }
    }

    // RSA-2048 with OAEP padding and SHA-256/SHA-512 digests for encrypt and decrypt; the private
    // key stays in the keystore under the device's alias.
    private fun generateKeyPair(deviceId: String): KeyPair {
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(alias(deviceId), KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
            .setKeySize(2048)
            .build()
        generator.initialize(spec)
        return generator.generateKeyPair()
    }

    // A non-null result means a key was just created; null means the key already existed.
    private fun ensureKeyAlias(deviceId: String): KeyPair? {
        if (loadPrivateKey(deviceId) == null) {
            return generateKeyPair(deviceId)
        }
        return null
    }

    // Generation, loading and deletion all derive the keystore entry name from this, so each
    // deviceId maps to its own entry.
    private fun alias(deviceId: String) = "pulse-noir-device-$deviceId"

    private fun loadPrivateKey(deviceId: String): PrivateKey? {
        // An AndroidKeyStore instance must be loaded before use; getKey gives null for a missing
        // alias, which the safe cast passes on.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        return keyStore.getKey(alias(deviceId), null) as? PrivateKey
    }

    private fun deleteAlias(deviceId: String) {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (keyStore.containsAlias(alias(deviceId))) {
            keyStore.deleteEntry(alias(deviceId))
        }
    }

    private fun decodePublicKey(value: String): PublicKey {
        val spec = X509EncodedKeySpec(Base64.decode(value, Base64.NO_WRAP))
        return KeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_RSA).generatePublic(spec)
    }

    private fun wrapKey(secretKey: SecretKey, publicKey: PublicKey): String {
        // unwrapKey uses the same transformation, so the two sides must change together.
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        cipher.init(Cipher.WRAP_MODE, publicKey)
        return Base64.encodeToString(cipher.wrap(secretKey), Base64.NO_WRAP)
    }

    private fun unwrapKey(wrappedKey: String, privateKey: PrivateKey): SecretKey {
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        cipher.init(Cipher.UNWRAP_MODE, privateKey)
        return cipher.unwrap(Base64.decode(wrappedKey, Base64.NO_WRAP), "AES", Cipher.SECRET_KEY) as SecretKey
    }

    private fun generateRecoveryCode(): String {
        val random = SecureRandom().asKotlinRandom()
        return buildString {
            repeat(20) {
                append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random(random))
            }
        }
    }

    // Each byte prints as two lowercase hex digits, so the result is always 64 characters.
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(StandardCharsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    // The bundle is the only key this store writes, so clear() removes only the bundle.
    private object Keys {
        val bundle = stringPreferencesKey("device_key_bundle")
    }
}
