/*
 * Serializable record linking an owner user to a contact user; every field is required when
 * decoding.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class TrustedContactDto(
    val id: String,
    val ownerUserId: String,
    val contactUserId: String,
    val displayName: String,
    val relationshipStatus: String,
)
