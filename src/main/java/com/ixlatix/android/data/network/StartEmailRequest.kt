/*
 * Serializable request body holding one optional email that defaults to null when not given.
 */
package com.ixlatix.android.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StartEmailRequest(val email: String? = null)
