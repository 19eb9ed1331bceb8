/*
 * Serializable request body that wraps a single push token string.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdatePushTokenRequest(val pushToken: String)
