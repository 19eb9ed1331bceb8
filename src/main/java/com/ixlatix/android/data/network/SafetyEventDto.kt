package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SafetyEventDto(
    val id: String,
    val incidentId: String,
    val type: String,
    val note: String? = null,
    val createdAt: String? = null,
)
