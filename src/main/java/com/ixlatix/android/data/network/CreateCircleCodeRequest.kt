package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateCircleCodeRequest(
    val expiresInMinutes: Int? = null,
)
