/*
 * Decoded notification: id, title, body and status are required, and a missing type defaults to
 * INCIDENT_ALERT.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class NotificationDto(
    val id: String,
    val incidentId: String? = null,
    val type: String = "INCIDENT_ALERT",
    val title: String,
    val body: String,
    val status: String,
    val createdAt: String? = null,
)
