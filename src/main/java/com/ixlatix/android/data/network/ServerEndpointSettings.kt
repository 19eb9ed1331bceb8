/*
 * Optional server base URL and API key; null means not configured.
 */
package com.ixlatix.android.data.network

data class ServerEndpointSettings(
    val baseUrl: String? = null,
    val apiKey: String? = null,
)
