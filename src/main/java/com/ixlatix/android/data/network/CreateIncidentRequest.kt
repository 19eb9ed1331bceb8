/*
 * Serializable incident-creation request; all three fields have defaults, so none is required.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateIncidentRequest(
    val sessionId: String? = null,
    val lastKnownLocation: String? = null,
    val localOnly: Boolean = false
)
