/*
 * Request body holding one circle join code, serialized with kotlinx.serialization.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class JoinCircleByCodeRequest(val code: String)
