/*
 * Immutable session fields, all optional, with flags derived from which ones are non-blank.
 */
package com.ixlatix.android.data.local

data class SessionSnapshot(
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val deviceId: String? = null,
    val userId: String? = null,
    val pseudonym: String? = null
) {
    val hasIdentity: Boolean get() = !deviceId.isNullOrBlank() && !pseudonym.isNullOrBlank()
    val hasServerSession: Boolean get() = !accessToken.isNullOrBlank()
    /**
     * Only identity is needed here, so a blank or missing access token still counts as
     * authenticated.
     */
    val isAuthenticated: Boolean get() = hasIdentity
}
