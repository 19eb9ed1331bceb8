/*
 * Holds one on/off switch per notification category, all enabled by default, plus a list of
 * delivered keys, for kotlinx.serialization.
 */
package com.ixlatix.android.data.notifications

import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx.serialization fills any field absent from the input with its default
 * value.
 */
@Serializable
data class PulseNotificationPreferences(
    val safetyEnabled: Boolean = true,
    val journeyEnabled: Boolean = true,
    val chatEnabled: Boolean = true,
    val friendsCircleEnabled: Boolean = true,
    val venueEnabled: Boolean = true,
    val syncEnabled: Boolean = true,
    val deliveredKeys: List<String> = emptyList(),
)
