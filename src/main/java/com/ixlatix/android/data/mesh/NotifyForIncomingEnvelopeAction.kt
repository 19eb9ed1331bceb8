/*
 * Turns one incoming envelope into at most one local notification, chosen by its type, with German
 * user-facing text. Each delivery key joins a type-specific prefix with the envelope id, so the
 * same message always produces the same key. STATUS envelopes notify only when the body is a
 * journey status, and any type without a branch, such as HELLO, produces nothing.
 */
package com.ixlatix.android.data.mesh

import com.ixlatix.android.data.notifications.PulseNotificationCategory

internal class NotifyForIncomingEnvelopeAction(
    private val envelope: MeshEnvelope,
    private val controller: NearbyMeshController
) {
    suspend fun notify() {
        val notifier = controller.notificationDispatcher
        when (envelope.type) {
            MeshMessageType.CHAT -> notifier.notifyLocalEvent(
                deliveryKey = "mesh-chat:${envelope.id}",
                category = PulseNotificationCategory.CHAT,
                title = "Neue Chatnachricht",
                body = "${envelope.senderLabel}: ${envelope.body}"
            )

            MeshMessageType.FRIEND_CONTEXT -> notifier.notifyLocalEvent(
                deliveryKey = "mesh-friend:${envelope.id}",
                category = PulseNotificationCategory.FRIENDS_CIRCLE,
                title = "Freunde-Kontext eingetroffen",
                body = envelope.body
            )

            MeshMessageType.CIRCLE_CONTEXT -> notifier.notifyLocalEvent(
                deliveryKey = "mesh-circle:${envelope.id}",
                category = PulseNotificationCategory.FRIENDS_CIRCLE,
                title = "Circle-Kontext eingetroffen",
                body = envelope.body
            )

            // The SOS notification shows only the sender label and leaves the body out.
            MeshMessageType.SOS -> notifier.notifyLocalEvent(
                deliveryKey = "mesh-sos:${envelope.id}",
                category = PulseNotificationCategory.SAFETY,
                title = "SOS im lokalen Mesh",
                body = "${envelope.senderLabel} hat ein SOS weitergereicht."
            )

            MeshMessageType.STATUS -> if (envelope.body.startsWith("JOURNEY_STATUS:")) {
                // "JOURNEY_STATUS:ARRIVED:Main St" splits into three parts, giving status ARRIVED
                // and target "Main St". The limit of 3 keeps later colons in the target, so
                // "JOURNEY_STATUS:EN_ROUTE:A:B" yields target "A:B". "JOURNEY_STATUS:" gives an
                // empty status rather than null, so it falls back to the en-route text with target
                // "unbekannt".
                val parts = envelope.body.split(":", limit = 3)
                val status = parts.getOrNull(1) ?: "UPDATE"
                val target = parts.getOrNull(2) ?: "unbekannt"
                notifier.notifyLocalEvent(
                    deliveryKey = "mesh-journey:${envelope.id}",
                    category = PulseNotificationCategory.JOURNEY,
                    title = if (status == "ARRIVED") "Sicher angekommen" else "Heimweg-Status",
                    body = if (status == "ARRIVED") {
                        "${envelope.senderLabel} ist sicher bei $target angekommen."
                    } else {
                        "${envelope.senderLabel} ist auf dem Heimweg nach $target."
                    }
                )
            }

            MeshMessageType.ACK -> notifier.notifyLocalEvent(
                deliveryKey = "mesh-ack:${envelope.id}",
                category = PulseNotificationCategory.SYNC,
                title = "Mesh-Quittung",
                body = envelope.body
            )

            else -> Unit
        }
    }
}
