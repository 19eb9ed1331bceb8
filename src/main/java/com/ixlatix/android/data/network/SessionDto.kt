/*
 * Holds a session's tokens, ids, status and expiry as serializable strings.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding requires every field.
 */
@Serializable data class SessionDto(
    val id: String,
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
    val deviceId: String,
    val status: String,
    val expiresAt: String
)
