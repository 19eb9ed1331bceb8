/*
 * Serializable body carrying a single refresh token string and no other fields.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(val refreshToken: String)
