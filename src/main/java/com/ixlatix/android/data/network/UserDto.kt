/*
 * Network user record, encoded and decoded with kotlinx.serialization.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

/**
 * Only id, pseudonym and phoneVerified must be present when decoding; every other field falls back
 * to its default.
 */
@Serializable
data class UserDto(
    val id: String,
    val pseudonym: String,
    val phoneNumber: String? = null,
    val phoneVerified: Boolean,
    val email: String? = null,
    val emailVerified: Boolean = false,
    val emailVerifiedAt: String? = null,
)
