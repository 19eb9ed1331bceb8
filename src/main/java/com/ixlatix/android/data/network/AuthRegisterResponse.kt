/*
 * Bundles a user, device and session into one kotlinx.serialization object; decoding fails if any
 * is missing.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AuthRegisterResponse(
    val user: UserDto,
    val device: DeviceDto,
    val session: SessionDto
)
