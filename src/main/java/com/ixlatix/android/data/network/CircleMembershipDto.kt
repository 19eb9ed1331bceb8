/*
 * Serializable record tying one user to one circle, with role and status kept as raw strings.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CircleMembershipDto(
    val id: String,
    val circleId: String,
    val userId: String,
    val role: String,
    val status: String,
)
