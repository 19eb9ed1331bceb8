/*
 * Serializable record of a notification's id and status, both required when decoding.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class NotificationAckResponse(
    val id: String,
    val status: String,
)
