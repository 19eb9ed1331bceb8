/*
 * Serializable network record of a circle, with its owner, name and status as plain strings.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CircleDto(
    val id: String,
    val ownerUserId: String,
    val name: String,
    val status: String,
)
