/*
 * Serializable request body holding an incident type plus two optional flags that default to null.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateIncidentRequest(
    val type: String,
    val gatewayReached: Boolean? = null,
    val localOnly: Boolean? = null
)
