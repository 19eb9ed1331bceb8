/*
 * Serializable encrypted payload holding the IV, the ciphertext, wrapped keys keyed by string and
 * a content hash.
 */
package com.ixlatix.android.data.crypto

import kotlinx.serialization.Serializable

@Serializable
data class EncryptedPayload(
    val transportVersion: Int = 1,
    val iv: String,
    val ciphertext: String,
    val wrappedKeys: Map<String, String>,
    val contentHash: String,
)
