package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateCircleRequest(
    val name: String,
    val memberUserIds: List<String> = emptyList(),
)
