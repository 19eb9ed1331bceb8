/*
 * Serializable record of an operator action on an incident; all five fields, the timestamp
 * included, are plain strings.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class OperatorAckDto(
    val id: String,
    val incidentId: String,
    val operatorId: String,
    val action: String,
    val createdAt: String,
)
