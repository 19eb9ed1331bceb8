package com.ixlatix.android.data

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import com.ixlatix.android.IxlaTixApplication
import com.ixlatix.android.R
import com.ixlatix.android.data.network.ServerEndpointSettings
import com.ixlatix.android.data.notifications.PulseFirebaseMessagingService
import com.ixlatix.android.data.notifications.PulseNotificationCategory
import com.ixlatix.android.ui.MainViewModel
import com.ixlatix.stubs.backend.BackendStandIn
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(AndroidJUnit4::class)
class BackgroundTest {
    private val app = ApplicationProvider.getApplicationContext<IxlaTixApplication>()
    private val container = app.appContainer
    private val backend = BackendStandIn().start()
    /**
     * The in-memory test WorkManager that the host application installs before the app's onCreate.
     */
    private val workManager = WorkManager.getInstance(app)

    @After fun stopBackend() = backend.stop()

    /**
     * Polls every 20 ms for up to 5 seconds and idles the main looper between checks, so
     * main-thread work the condition depends on can run. On timeout, check throws an
     * IllegalStateException that names what was awaited.
     */
    private fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun signIn(online: Boolean = true) = runBlocking {
        setOnline(online)
        container.serverEndpointStore.save(ServerEndpointSettings(baseUrl = backend.baseUrl, apiKey = null))
        container.repository.registerIdentity("Nachtfalter", null, null, "Pixel", null)
    }

    /**
     * Counts the sync operations still waiting in the offline store.
     */
    private fun queued() = runBlocking { container.offlineStore.snapshot().syncOperations.size }

    /** Switches the default network and tells the app's callback. */
    private fun setOnline(online: Boolean) {
        val manager = shadowOf(app.getSystemService(ConnectivityManager::class.java)!!)
        manager.setDefaultNetworkActive(online)
        // Every registered callback hears onAvailable or onLost. The assertion right after
        // requires the monitor to have switched already, so the update must happen inside these
        // calls.
        manager.networkCallbacks.forEach { if (online) it.onAvailable(ShadowNetwork.newInstance(1)) else it.onLost(ShadowNetwork.newInstance(1)) }
        assertEquals(online, container.connectivityMonitor.isOnline.value)
    }

    /**
     * Both unique works already exist before the test does anything, so app start enqueues them.
     * Each must appear exactly once and be ENQUEUED.
     */
    @Test fun startSchedulesPeriodicAndImmediateSync() {
        listOf("pulse-sync-periodic", "pulse-sync-immediate").forEach { name ->
            assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork(name).get().single().state)
        }
    }

    @Test fun syncWorkerReplaysQueuedRegistration() {
        // Signing in offline leaves exactly one queued operation, the registration.
        signIn(online = false)
        assertEquals(1, queued())
        setOnline(true)
        val work = workManager.getWorkInfosForUniqueWork("pulse-sync-immediate").get().single()
        // With the test WorkManager, constrained work waits for the test driver. Marking the
        // constraints met lets the immediate sync run.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        until("worker") { workManager.getWorkInfoById(work.id).get()!!.state == WorkInfo.State.SUCCEEDED }
        // A succeeded worker must have posted the queued registration, emptied the queue and
        // stored a server session.
        assertTrue(backend.requestLog.contains("POST /v1/auth/register -> 200"))
        assertEquals(0, queued())
        assertTrue(runBlocking { container.sessionStore.snapshot().hasServerSession })
    }

    @Test fun pushMessagePostsOncePerKeyAndOnlyForEnabledCategories() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        // With CHAT disabled, the MESH_RELAY message n2 below posts nothing, as the unchanged
        // count of 1 shows.
        runBlocking { container.notificationPreferencesStore.setCategoryEnabled(PulseNotificationCategory.CHAT, false) }
        val service = Robolectric.setupService(PulseFirebaseMessagingService::class.java)
        // sent counts deliveries, so deliver can wait for exactly two GET /v1/notifications
        // requests per message: 2, 4, then 6 after the third. That keeps one message's refresh
        // from spilling into the next check.
        var sent = 0
        fun deliver(id: String, type: String, title: String) {
            val message = RemoteMessage.Builder("x@fcm.googleapis.com")
                .addData("notificationId", id).addData("type", type).addData("title", title).addData("body", "Hilfe")
                .build()
            service.onMessageReceived(message)
            // Each message's refresh syncs (which fetches the mirrors) and then fetches them again.
            sent++
            until("refresh") { backend.requestLog.count { it.startsWith("GET /v1/notifications") } == 2 * sent }
        }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
        deliver("n1", "INCIDENT_ALERT", "SOS von Luna")
        assertEquals(1, notifications.allNotifications.size)
        // The first incident alert posts on the safety channel with the app logo, and there is one
        // channel per notification category.
        val posted = notifications.allNotifications.single()
        assertEquals("pulsenoir_safety", posted.channelId)
        assertEquals(PulseNotificationCategory.entries.size, notifications.notificationChannels.size)
        assertEquals(R.drawable.pulsenoir_logo_icon, posted.smallIcon.resId)
        // Repeating n1 posts nothing more because its notificationId was already delivered.
        deliver("n1", "INCIDENT_ALERT", "SOS von Luna")
        deliver("n2", "MESH_RELAY", "Circle Chat")
        assertEquals(1, notifications.allNotifications.size)
        // Events posted at the same moment each keep their delivered key.
        val keys = (1..12).map { "event-$it" }
        // Twelve notifyLocalEvent calls run at once on the IO dispatcher. Every key must end up in
        // deliveredKeys with a "local:" prefix, so no concurrent update may overwrite another.
        runBlocking {
            keys.map { key -> async(Dispatchers.IO) { container.notificationDispatcher.notifyLocalEvent(key, PulseNotificationCategory.SAFETY, key, "Hilfe") } }.awaitAll()
        }
        assertTrue(runBlocking { container.notificationPreferencesStore.snapshot() }.deliveredKeys.containsAll(keys.map { "local:$it" }))
    }

    /**
     * A GLOBAL CHAT relay packet from another user must become a chat-channel notification with a
     * fixed readable title and text, not the packet's ciphertext.
     */
    @Test fun refreshPostsServerNotificationsWithReadableRelayText() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        // Another user's chat reaches the server as a relay packet for everyone.
        fun post(path: String, body: String, token: String? = null): String = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI(backend.baseUrl + path)).POST(HttpRequest.BodyPublishers.ofString(body))
                .apply { token?.let { header("Authorization", "Bearer $it") } }.build(),
            HttpResponse.BodyHandlers.ofString(),
        ).body()
        val luna = post("v1/auth/register", """{"pseudonym":"Luna","deviceLabel":"Tablet","publicKey":"k"}""")
        post(
            "v1/relay/packets",
            """{"packetId":"p1","envelopeType":"CHAT","priority":"HIGH","ttlSeconds":60,"payloadCiphertext":"x","gatewayReached":true,"recipientClass":"GLOBAL"}""",
            Regex("\"accessToken\":\"([^\"]+)").find(luna)!!.groupValues[1],
        )
        // A direct refresh, with no push involved, is what fetches the relay notification and
        // posts it.
        runBlocking { container.repository.refreshLocalState() }
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications.single()
        assertEquals("pulsenoir_chat", posted.channelId)
        assertEquals("Mesh Chat", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Neue server-synchronisierte Chatnachricht eingetroffen.", posted.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test fun newPushTokenReachesServer() {
        signIn()
        Robolectric.setupService(PulseFirebaseMessagingService::class.java).onNewToken("fcm-token-1")
        // onNewToken returns before the upload finishes, so the test waits for a successful
        // push-token request, then reads the device back from the server.
        until("token sync") { backend.requestLog.any { it.endsWith("/push-token -> 200") } }
        assertEquals("fcm-token-1", runBlocking { container.repository.fetchMe() }.devices.single().pushToken)
    }

    /**
     * Runs through MainViewModel so that each connectivity stage shows up as a status message.
     */
    @Test fun backOnlineSyncsQueuedOperationAndSaysSo() {
        signIn()
        // Built from the same container parts the app uses, so its state follows the same stores.
        val viewModel = MainViewModel(
            container.repository, container.sessionStore, container.meshController,
            container.journeyLocationService, container.notificationPreferencesStore, container.serverEndpointStore,
        )
        // The signed-in session's first dashboard refresh.
        until("dashboard") { viewModel.uiState.value.statusMessage == "Dashboard synced" }
        // Going offline must replace the synced status with the offline one.
        setOnline(false)
        until("offline state") { viewModel.uiState.value.statusMessage == "Offline mode active" }
        // Through the view model: DataStore runs an update on the caller's dispatcher, so a blocking
        // update on the main thread would wait for the main thread.
        viewModel.createTrustInvite("")
        // Offline, the invite is created locally and queued as one sync operation; both the status
        // text and the queue length are awaited.
        until("queued invite") { viewModel.uiState.value.statusMessage == "Freundescode erstellt" && queued() == 1 }
        setOnline(true)
        // Coming back online replays the queued invite without any explicit refresh call.
        until("sync") { queued() == 0 && backend.requestLog.contains("POST /v1/trust/invites -> 200") }
        assertTrue(viewModel.uiState.value.isOnline)
        // After the replay, the view model reports online with the online status text.
        assertEquals("Online sync available", viewModel.uiState.value.statusMessage)
    }
}
