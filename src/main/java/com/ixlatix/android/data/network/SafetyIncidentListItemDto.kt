/*
 * Serializable row of a safety incident list; the last three nullable fields default to null when
 * the payload omits them.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SafetyIncidentListItemDto(
    val id: String,
    val userId: String,
    val deviceId: String,
    val status: String,
    val severity: String,
    val localOnly: Boolean,
    val nextAction: String,
    val nextUserAction: String? = null,
    val connectivityStage: String? = null,
    val lastKnownLocation: String? = null,
)
