/*
 * Carries one safety incident as a kotlinx.serialization record, with required identifiers and
 * state strings plus optional details.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

/**
 * The last four properties default to null, so decoding accepts input that leaves them out.
 */
@Serializable
data class SafetyIncidentDto(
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
