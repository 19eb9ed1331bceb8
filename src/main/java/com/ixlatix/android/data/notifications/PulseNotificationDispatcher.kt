/*
 * Posts system notifications for server notifications, local events and FCM data messages through
 * one shared path. Each entry point builds a delivery key and picks a category from the
 * notification type and, for some types, keywords in the title. notifyInternal then drops the post
 * if the category is switched off, the key was already delivered, or the system blocks
 * notifications. Otherwise it posts on the category's channel and records the key. Channels for
 * all categories are created when the dispatcher is constructed, before any post can use them.
 */
package com.ixlatix.android.data.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.ixlatix.android.R
import com.ixlatix.android.data.network.NotificationDto
import java.util.Locale

class PulseNotificationDispatcher(
    context: Context,
    private val preferencesStore: PulseNotificationPreferencesStore,
) {
    private val appContext = context.applicationContext
    private val manager = NotificationManagerCompat.from(appContext)

    init {
        // Runs in the constructor, so every channel id used by notifyInternal exists before the
        // first notify call.
        ensureChannels()
    }

    /**
     * The key is the id with a "server:" prefix, so a server id that is already marked delivered
     * is not shown again.
     */
    suspend fun notifyServerNotification(notification: NotificationDto) {
        val category = categoryForServerNotification(notification)
        // Raw mesh payloads are not shown to the user; a readable fallback text is used instead.
        val body = notification.body.takeUnless {
            // Example: type MESH_RELAY with a body starting "MESH:" gives null here, so a fallback
            // chosen from the title is shown instead. Any other body, or any other type, is shown
            // unchanged.
            notification.type == "MESH_RELAY" && it.startsWith("MESH:")
        }
        notifyInternal(
            deliveryKey = "server:${notification.id}",
            category = category,
            title = notification.title,
            body = body ?: fallbackBodyForRelay(notification),
        )
    }

    /**
     * The "local:" prefix keeps local keys apart from "server:" and "fcm:" keys, so a caller's key
     * cannot collide with them.
     */
    suspend fun notifyLocalEvent(deliveryKey: String, category: PulseNotificationCategory, title: String, body: String) {
        notifyInternal(
            deliveryKey = "local:$deliveryKey",
            category = category,
            title = title,
            body = body,
        )
    }

    /**
     * The key is used unchanged. A throwaway DTO with status DELIVERED is built only so that the
     * same type-and-title mapping decides the category.
     */
    suspend fun notifyRemoteDataMessage(deliveryKey: String, type: String, title: String, body: String) {
        notifyInternal(
            deliveryKey = deliveryKey,
            category = categoryForServerNotification(
                NotificationDto(
                    id = deliveryKey,
                    type = type,
                    title = title,
                    body = body,
                    status = "DELIVERED",
                )
            ),
            title = title,
            body = body,
        )
    }

    private suspend fun notifyInternal(deliveryKey: String, category: PulseNotificationCategory, title: String, body: String) {
        val preferences = preferencesStore.snapshot()
        if (!isCategoryEnabled(preferences, category)) return
        // The key is recorded only after a successful post. A post skipped because its category is
        // off or notifications are blocked is therefore not marked, and can still appear on a
        // later call.
        if (preferences.deliveredKeys.contains(deliveryKey)) return
        if (!canPostNotifications()) return

        val notification = NotificationCompat.Builder(appContext, channelId(category))
            .setSmallIcon(R.drawable.pulsenoir_logo_icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(priorityFor(category))
            .build()

        // Android identifies a notification by tag and id. Using the key as the tag means two keys
        // with the same hashCode do not replace each other.
        manager.notify(deliveryKey, deliveryKey.hashCode(), notification)
        preferencesStore.markDelivered(deliveryKey)
    }

    private fun ensureChannels() {
        val systemManager = appContext.getSystemService(NotificationManager::class.java)
        // Every category gets a channel. A new enum value needs branches in channelName,
        // channelDescription and importanceFor, because these exhaustive when expressions will not
        // compile without them.
        PulseNotificationCategory.entries.forEach { category ->
            val channel = NotificationChannel(channelId(category), channelName(category), importanceFor(category)).apply {
                description = channelDescription(category)
            }
            systemManager!!.createNotificationChannel(channel)
        }
    }

    /**
     * Example: RESOLUTION_UPDATE titled "Heimweg gestartet" maps to JOURNEY, and with any other
     * title it maps to SAFETY. Any type not listed maps to SYNC.
     */
    private fun categoryForServerNotification(notification: NotificationDto): PulseNotificationCategory = when (notification.type) {
        "MESH_RELAY" -> when {
            // Chat is tested first, so a title containing both Chat and Circle maps to CHAT.
            notification.title.contains("Chat", ignoreCase = true) -> PulseNotificationCategory.CHAT
            notification.title.contains("Context", ignoreCase = true) || notification.title.contains("Circle", ignoreCase = true) ->
                PulseNotificationCategory.FRIENDS_CIRCLE
            else -> PulseNotificationCategory.SYNC
        }
        "ACK_REQUESTED", "INCIDENT_ALERT" -> PulseNotificationCategory.SAFETY
        "JOURNEY_REMINDER", "RESOLUTION_UPDATE" -> when {
            notification.title.contains("Heimweg", ignoreCase = true) || notification.title.contains("angekommen", ignoreCase = true) ->
                PulseNotificationCategory.JOURNEY
            else -> PulseNotificationCategory.SAFETY
        }
        "CHECK_IN_REMINDER" -> PulseNotificationCategory.VENUE
        else -> PulseNotificationCategory.SYNC
    }

    /**
     * Uses the same title tests, in the same order, as the MESH_RELAY branch, so the fallback text
     * matches the chosen category.
     */
    private fun fallbackBodyForRelay(notification: NotificationDto): String = when {
        notification.title.contains("Chat", ignoreCase = true) -> "Neue server-synchronisierte Chatnachricht eingetroffen."
        notification.title.contains("Context", ignoreCase = true) || notification.title.contains("Circle", ignoreCase = true) ->
            "Neuer Freunde- oder Circle-Kontext wurde synchronisiert."
        else -> "Neues Mesh-/Sync-Ereignis eingetroffen."
    }

    private fun isCategoryEnabled(preferences: PulseNotificationPreferences, category: PulseNotificationCategory): Boolean = when (category) {
        PulseNotificationCategory.SAFETY -> preferences.safetyEnabled
        PulseNotificationCategory.JOURNEY -> preferences.journeyEnabled
        PulseNotificationCategory.CHAT -> preferences.chatEnabled
        PulseNotificationCategory.FRIENDS_CIRCLE -> preferences.friendsCircleEnabled
        PulseNotificationCategory.VENUE -> preferences.venueEnabled
        PulseNotificationCategory.SYNC -> preferences.syncEnabled
    }

    /**
     * Posting requires the app-level notification switch to be on. From API 33 (TIRAMISU) the
     * POST_NOTIFICATIONS runtime permission must also be granted; below that, the permission check
     * is skipped.
     */
    private fun canPostNotifications(): Boolean {
        if (!manager.areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Example: FRIENDS_CIRCLE gives "pulsenoir_friends_circle". Locale.ROOT keeps the result the
     * same on every device locale, and renaming an enum value changes its channel id.
     */
    private fun channelId(category: PulseNotificationCategory): String = "pulsenoir_${category.name.lowercase(Locale.ROOT)}"
    private fun channelName(category: PulseNotificationCategory): String = when (category) {
        PulseNotificationCategory.SAFETY -> "PulseNoir Safety"
        PulseNotificationCategory.JOURNEY -> "PulseNoir Journey"
        PulseNotificationCategory.CHAT -> "PulseNoir Chat"
        PulseNotificationCategory.FRIENDS_CIRCLE -> "PulseNoir Freunde & Circle"
        PulseNotificationCategory.VENUE -> "PulseNoir Venue"
        PulseNotificationCategory.SYNC -> "PulseNoir Sync"
    }

    private fun channelDescription(category: PulseNotificationCategory): String = when (category) {
        PulseNotificationCategory.SAFETY -> "SOS, Acks und kritische Sicherheitsereignisse."
        PulseNotificationCategory.JOURNEY -> "Heimweg- und Ankunftsereignisse."
        PulseNotificationCategory.CHAT -> "Server-synchronisierte Chat-Nachrichten."
        PulseNotificationCategory.FRIENDS_CIRCLE -> "Freunde-, Invite- und Circle-Kontexte."
        PulseNotificationCategory.VENUE -> "Venue- und Check-in-Ereignisse."
        PulseNotificationCategory.SYNC -> "Gateway-, Relay- und technische Synchronisationsereignisse."
    }

    /**
     * On API 26 and later, channel importance controls how alerts behave, while priorityFor sets
     * the matching per-notification priority for older versions. Both rank SAFETY high and SYNC
     * low.
     */
    private fun importanceFor(category: PulseNotificationCategory): Int = when (category) {
        PulseNotificationCategory.SAFETY -> NotificationManager.IMPORTANCE_HIGH
        PulseNotificationCategory.JOURNEY, PulseNotificationCategory.CHAT, PulseNotificationCategory.FRIENDS_CIRCLE, PulseNotificationCategory.VENUE -> NotificationManager.IMPORTANCE_DEFAULT
        PulseNotificationCategory.SYNC -> NotificationManager.IMPORTANCE_LOW
    }

    private fun priorityFor(category: PulseNotificationCategory): Int = when (category) {
        PulseNotificationCategory.SAFETY -> NotificationCompat.PRIORITY_HIGH
        PulseNotificationCategory.JOURNEY, PulseNotificationCategory.CHAT, PulseNotificationCategory.FRIENDS_CIRCLE, PulseNotificationCategory.VENUE -> NotificationCompat.PRIORITY_DEFAULT
        PulseNotificationCategory.SYNC -> NotificationCompat.PRIORITY_LOW
    }
}
