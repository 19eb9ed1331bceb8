/*
 * Decoded response bundling the user with devices, contacts and circles.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val user: UserDto,
    val devices: List<DeviceDto>,
    val contacts: List<TrustedContactDto>,
    val circles: List<CircleDto>,
    val trustedDevices: List<DeviceDto> = emptyList(),
    val globalChatDevices: List<DeviceDto> = emptyList(),
)
