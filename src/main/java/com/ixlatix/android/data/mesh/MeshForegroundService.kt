/*
 * Keeps a service in the foreground with an ongoing, low-importance notification that names the
 * user's handle. Callers use start, which passes the handle as an intent extra, and stop. onCreate
 * registers the channel before onStartCommand posts the notification into it.
 */
package com.ixlatix.android.data.mesh

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class MeshForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // A null intent or missing extra becomes an empty string, and a blank handle falls back to
        // the app name.
        val handle = intent?.getStringExtra(EXTRA_HANDLE).orEmpty()
        startForeground(NOTIFICATION_ID, buildNotification(handle.ifBlank { "SOS Noir" }))
        // START_STICKY lets the system restart a killed service with a null intent, which the
        // fallback above covers.
        return START_STICKY
    }

    private fun ensureChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "SOS Noir Local Mesh",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Haelt den lokalen Offline-Chat im Hintergrund aktiv."
        }
        // Re-creating a channel with the same id updates it rather than duplicating it, so running
        // this on every create is harmless.
        manager!!.createNotificationChannel(channel)
    }

    private fun buildNotification(handle: String): Notification {
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("SOS Noir Mesh aktiv")
            .setContentText("Lokaler Chat laeuft fuer $handle im Hintergrund.")
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "sos_noir_mesh"
        private const val EXTRA_HANDLE = "extra_handle"
        private const val NOTIFICATION_ID = 501

        fun start(context: Context, handle: String?) {
            val intent = Intent(context, MeshForegroundService::class.java)
                .putExtra(EXTRA_HANDLE, handle)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MeshForegroundService::class.java))
        }
    }
}
