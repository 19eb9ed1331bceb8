/*
 * Decodes an incident detail reply into one incident, its events and its operator acks.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class IncidentDetailResponse(
    val incident: SafetyIncidentDto,
    val events: List<SafetyEventDto>,
    val operatorAcks: List<OperatorAckDto> = emptyList(),
)
