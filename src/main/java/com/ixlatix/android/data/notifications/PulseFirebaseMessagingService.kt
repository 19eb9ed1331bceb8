/*
 * Bridges Firebase Cloud Messaging into the app on an IO coroutine scope. New tokens are synced
 * through the repository. Data messages are posted through the notification dispatcher, and each
 * one then triggers a local state refresh.
 */
package com.ixlatix.android.data.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ixlatix.android.IxlaTixApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PulseFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later tokens and
     * messages still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        // If the application is not IxlaTixApplication, the token is dropped and never synced.
        val app = application as? IxlaTixApplication ?: return
        scope.launch { app.appContainer.repository.syncPushToken(token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val app = application as? IxlaTixApplication ?: return
        val data = message.data
        val title = data["title"] ?: "PulseNoir"
        val body = data["body"] ?: "Neue PulseNoir-Aktualisierung"
        val type = data["type"] ?: "RESOLUTION_UPDATE"

        scope.launch {
            // Without a notificationId the key falls back to the title, so once one is delivered
            // the dispatcher skips later messages with the same title and type.
            app.appContainer.notificationDispatcher.notifyRemoteDataMessage(
                deliveryKey = "fcm:${data["notificationId"] ?: title}:$type",
                type = type,
                title = title,
                body = body,
            )
            app.appContainer.repository.refreshLocalState()
        }
    }
}
