/*
 * A serializable set of notification kinds; the dispatcher gives each kind its own channel and
 * enable flag.
 */
package com.ixlatix.android.data.notifications

import kotlinx.serialization.Serializable

@Serializable
enum class PulseNotificationCategory {
    SAFETY,
    JOURNEY,
    CHAT,
    FRIENDS_CIRCLE,
    VENUE,
    SYNC,
}
