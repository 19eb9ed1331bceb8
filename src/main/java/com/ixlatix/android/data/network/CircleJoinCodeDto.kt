/*
 * Serializable network record of a circle's join code; the expiry time and status stay unparsed
 * strings.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CircleJoinCodeDto(
    val circleId: String,
    val code: String,
    val expiresAt: String,
    val status: String,
)
