/*
 * Pairs one circle with a list of memberships, serializable through kotlinx.serialization.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CircleDetailDto(
    val circle: CircleDto,
    val memberships: List<CircleMembershipDto>
)
