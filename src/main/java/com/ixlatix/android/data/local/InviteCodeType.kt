/*
 * Declares the two invite code kinds, serialized by constant name.
 */
package com.ixlatix.android.data.local

import kotlinx.serialization.Serializable

@Serializable
enum class InviteCodeType { TRUST, CIRCLE }
