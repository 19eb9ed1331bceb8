package com.ixlatix.android.data

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixlatix.android.IxlaTixApplication
import com.ixlatix.android.data.journey.JourneyLocationPoint
import com.ixlatix.android.data.local.SyncOperationType.CHECK_IN_VENUE
import com.ixlatix.android.data.local.SyncOperationType.CREATE_CIRCLE
import com.ixlatix.android.data.local.SyncOperationType.CREATE_TRUST_INVITE
import com.ixlatix.android.data.local.SyncOperationType.REGISTER_IDENTITY
import com.ixlatix.android.data.local.AppOfflineSnapshot
import com.ixlatix.android.data.local.SessionSnapshot
import com.ixlatix.android.data.local.SyncStatus
import com.ixlatix.android.data.network.CircleDto
import com.ixlatix.android.data.network.NotificationDto
import com.ixlatix.android.data.network.ServerEndpointSettings
import com.ixlatix.android.ui.GeocoderShadow
import com.ixlatix.android.ui.MainViewModel
import com.ixlatix.stubs.backend.BackendStandIn
import java.security.KeyPairGenerator
import java.time.Clock
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The server jobs through MainViewModel as MainActivity builds it, against the backend stand-in on loopback. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [GeocoderShadow::class])
class ServerJobsTest {
    private val backend = BackendStandIn().start()
    private lateinit var app: AppContainer
    private lateinit var vm: MainViewModel
    private val state get() = vm.uiState.value
    /**
     * The manager, its active network and its network info are captured once at construction, so
     * setOnline can hand the same objects back when going online again.
     */
    private val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
    private val network = cm.activeNetwork!!
    private val networkInfo = cm.activeNetworkInfo
    /**
     * Each read takes a fresh snapshot and blocks until the DataStore answers.
     */
    private val stored get() = runBlocking { app.offlineStore.snapshot() }

    @Before fun setUp() {
        app = ApplicationProvider.getApplicationContext<IxlaTixApplication>().appContainer
        useServer(backend.baseUrl)
        vm = MainViewModel(app.repository, app.sessionStore, app.meshController, app.journeyLocationService,
            app.notificationPreferencesStore, app.serverEndpointStore)
        // setUp ends by waiting until both the monitor and the view model report online.
        setOnline(true)
    }

    @After fun tearDown() = backend.stop()

    private fun useServer(url: String) = runBlocking { app.serverEndpointStore.save(ServerEndpointSettings(url, null)) }

    private fun useUnreachableServer() = useServer(BackendStandIn().start().let { stopped -> stopped.baseUrl.also { stopped.stop() } })

    /**
     * Polls every 20 ms for up to 10 seconds while idling the main looper. On timeout, the message
     * carries the view model error, the queued operations and the request log, to show where the
     * job stopped.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: error=${state.error} ${stored.syncOperations} ${backend.requestLog}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun register(name: String = "Nachtfalter", phone: String = "", email: String = "") {
        vm.registerIdentity(name, phone, email, "Pixel")
        // Registration counts as done only once a server session exists and the user's profile has
        // been mirrored.
        await("session") { state.session.hasServerSession && state.me != null }
    }

    private fun setOnline(online: Boolean) {
        // Online restores the captured network info and offline clears it; the callbacks are told
        // in step.
        shadowOf(cm).setActiveNetworkInfo(if (online) networkInfo else null)
        shadowOf(cm).networkCallbacks.forEach { if (online) it.onAvailable(network) else it.onLost(network) }
        // Both the monitor and the UI state must agree before the test goes on.
        await("online=$online") { app.connectivityMonitor.isOnline.value == online && state.isOnline == online }
    }

    /** Another user, straight on the server: returns its access token. */
    private fun otherUser(name: String) = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").genKeyPair().public.encoded)
        .let { key -> call("v1/auth/register", """{"pseudonym":"$name","deviceLabel":"P","publicKey":"$key"}""") }
            .getValue("session").jsonObject.getValue("accessToken").jsonPrimitive.content

    /**
     * Posts JSON with an optional bearer token and parses the reply as an object. The status code
     * is not checked, so an error reply fails only when a later getValue misses its key.
     */
    private fun call(path: String, body: String, token: String? = null): JsonObject {
        val request = Request.Builder().url(backend.baseUrl + path).post(body.toRequestBody("application/json".toMediaType()))
        token?.let { request.header("Authorization", "Bearer $it") }
        return OkHttpClient().newCall(request.build()).execute().use { Json.parseToJsonElement(it.body.string()).jsonObject }
    }

    private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content

    /** A friend code, a circle id and that circle's code, made on the server by [token]'s user. */
    private fun codesOf(token: String): List<String> {
        // The circle is created first, because its code is requested under its id.
        val circleId = call("v1/circles", """{"name":"Motten"}""", token).getValue("circle").jsonObject.text("id")
        return listOf(call("v1/trust/invites", "{}", token).text("inviteCode"), circleId, call("v1/circles/$circleId/codes", "{}", token).text("code"))
    }

    /** A relay packet from [token]'s user to the signed-in user: a MESH_RELAY notification for them. */
    private fun notifyMe(token: String) = call("v1/relay/packets", """{"packetId":"p1","envelopeType":"STATUS","priority":"NORMAL",""" +
        """"ttlSeconds":60,"payloadCiphertext":"x","gatewayReached":false,"targetUserIds":["${state.session.userId}"]}""", token)

    /** A journey home to Domplatte 1 from a GPS fix, shared with [circleIds]. */
    private fun startJourney(circleIds: List<String> = emptyList()) {
        // Fine-location permission and a current GPS location are set up before startJourney.
        val application = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(application).grantPermissions(ACCESS_FINE_LOCATION)
        shadowOf(application.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 50.94; longitude = 6.96; time = System.currentTimeMillis() })
        vm.startJourney(JourneyLocationPoint("Domplatte 1, Koeln", 50.94, 6.958), 20, emptyList(), circleIds)
        // The wait ends as soon as any journey is stored.
        await("journey") { stored.journeys.isNotEmpty() }
    }

    @Test fun registerIdentityOnline() {
        register()
        assertTrue("POST /v1/auth/register -> 200" in backend.requestLog)
        assertEquals("Nachtfalter", state.me!!.user.pseudonym)
        // A user id made by the server starts with "usr-".
        assertTrue(state.me!!.user.id.startsWith("usr-"))
    }

    @Test fun verifyPhone() {
        register(phone = "+4915112345678")
        vm.verifyPhone()
        await("phone verified") { state.me?.user?.phoneVerified == true }
        // Online, the phone verification leaves nothing queued.
        assertTrue(stored.syncOperations.isEmpty())
    }

    @Test fun emailVerificationShowsAWrongCodeAndTakesTheRightOne() {
        register()
        vm.startEmailVerification("falter@example.org")
        await("challenge") { state.emailVerificationChallengeToken != null }
        vm.verifyEmail("000000")
        await("error") { state.error != null }
        assertTrue(state.error!!, state.error!!.contains("400"))
        vm.verifyEmail(backend.latestCode("falter@example.org")!!)
        // The stored user is updated before the task clears the token, so both are awaited.
        await("email verified, challenge cleared") { state.me?.user?.emailVerified == true && state.emailVerificationChallengeToken == null }
        assertEquals("falter@example.org", state.me!!.user.email)
    }

    @Test fun emailRecoveryTakesTheSessionOverOnANewDevice() {
        register(email = "falter@example.org")
        val old = state.session
        // After signing out, recovery by pseudonym and email must keep the user id but take a new
        // device id.
        vm.signOut()
        await("signed out") { !state.session.isAuthenticated }
        vm.startEmailRecovery("Nachtfalter", "falter@example.org", "Neues Pixel")
        await("recovery challenge") { state.recoveryChallengeToken != null }
        vm.completeEmailRecovery(backend.latestCode("falter@example.org")!!)
        await("session taken over") { state.session.hasServerSession && state.me != null }
        assertEquals(old.userId, state.session.userId)
        assertTrue(state.session.deviceId != old.deviceId)
    }

    @Test fun rotateKeys() {
        register()
        // Registration publishes keys made under the server's device id: version 2. A refresh
        // that raced the upload may have mirrored version 1, so the mirror is fetched once more.
        await("registration keys published") { backend.requestLog.any { "/keys/rotate -> 200" in it } }
        vm.refreshDashboard()
        await("registration keys mirrored") { state.me?.devices?.single()?.keyBundleVersion == 2 }
        val before = state.me!!.devices.single()
        // Each rotation raises the mirrored bundle version by one, here from 2 to 3, and changes
        // the public key.
        vm.rotateKeys()
        await("rotated bundle mirrored") { state.me?.devices?.single()?.keyBundleVersion == 3 }
        assertTrue(state.me!!.devices.single().publicKey != before.publicKey)
    }

    @Test fun pushTokenSync() {
        register()
        // Called on the repository directly. Once runBlocking returns, the request has been logged
        // and the mirror updated, so no await is needed.
        runBlocking { app.repository.syncPushToken("fcm-token-1") }
        assertTrue("POST /v1/devices/${state.session.deviceId}/push-token -> 200" in backend.requestLog)
        assertEquals("fcm-token-1", stored.me!!.devices.single().pushToken)
    }

    @Test fun friendCodeIsTheServersAndRedeemableThere() {
        register()
        vm.createTrustInvite("")
        // The invite counts as the server's once its id starts with "inv-". The single stored code
        // must carry the same code and link to that id, and another user must be able to accept it
        // there.
        await("server invite") { state.lastInvite?.id?.startsWith("inv-") == true }
        val code = state.inviteCodes.single()
        assertEquals(state.lastInvite!!.inviteCode, code.code)
        assertEquals(state.lastInvite!!.id, code.linkedServerInviteId)
        assertEquals("ACCEPTED", call("v1/trust/invites/accept", """{"inviteCode":"${code.code}"}""", otherUser("Motte")).text("status"))
    }

    @Test fun redeemFriendAndCircleCodes() {
        val (friendCode, circleId, circleCode) = codesOf(otherUser("Motte"))
        register()
        // The friend code is lowercased before redeeming, and the redeem must still succeed.
        vm.acceptTrustInvite(friendCode.lowercase())
        await("friend") { state.me?.contacts?.singleOrNull()?.displayName == "Motte" }
        vm.acceptTrustInvite(circleCode)
        await("circle") { state.me?.circles?.singleOrNull()?.id == circleId }
        // Both redeems finished online, so nothing is left queued.
        assertTrue(stored.syncOperations.isEmpty())
    }

    @Test fun createCircleWithItsCode() {
        register()
        vm.createCircle("Familie", emptyList())
        // A "cir-" id marks the server's circle. The single invite code must target it and let
        // another user join by it.
        await("server circle") { state.me?.circles?.singleOrNull()?.id?.startsWith("cir-") == true }
        val code = state.inviteCodes.single()
        assertEquals(state.me!!.circles.single().id, code.targetCircleId)
        assertEquals("Familie", call("v1/circles/join", """{"code":"${code.code}"}""", otherUser("Motte")).getValue("circle").jsonObject.text("name"))
    }

    @Test fun venueCheckIn() {
        register()
        vm.checkInVenue("club:7")
        // The check-in is done once it has a server "chk-" id and nothing is queued. For "club:7",
        // the shown venue name must be "Venue club".
        await("server check-in") { state.lastVenueCheckIn?.id?.startsWith("chk-") == true && stored.syncOperations.isEmpty() }
        assertEquals("Venue club", state.lastVenueCheckIn!!.venueName)
    }

    @Test fun acknowledgeNotification() {
        register()
        notifyMe(otherUser("Motte"))
        vm.refreshDashboard()
        await("server notification") { state.notifications.isNotEmpty() }
        val id = state.notifications.single().id
        vm.acknowledgeNotification(id)
        // The acknowledgement must reach the server and be mirrored with nothing left queued.
        await("acknowledged") { state.notifications.single().status == "ACKNOWLEDGED" && stored.syncOperations.isEmpty() }
        assertTrue("POST /v1/notifications/$id/ack -> 200" in backend.requestLog)
    }

    @Test fun signOutClearsSessionAndOfflineData() {
        register()
        vm.checkInVenue("club:7")
        await("check-in") { stored.lastVenueCheckIn != null }
        vm.signOut()
        await("signed out") { stored == AppOfflineSnapshot() && state.me == null }
        // Ten more rounds of idling give any late write time to land, so the stores must still be
        // empty afterwards.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(SessionSnapshot(), runBlocking { app.sessionStore.snapshot() })
        assertEquals(AppOfflineSnapshot(), stored)
    }

    @Test fun offlineOperationsQueueAndReplayInOrder() {
        setOnline(false)
        vm.registerIdentity("Nachtfalter", "", "", "Pixel")
        // The session is saved before REGISTER_IDENTITY is queued; the next step waits for both.
        await("local identity") { state.session.isAuthenticated && stored.syncOperations.size == 1 }
        vm.createTrustInvite("")
        await("local invite") { state.lastInvite != null }
        vm.createCircle("Familie", emptyList())
        await("local circle") { state.me?.circles?.size == 1 }
        vm.checkInVenue("club:1")
        await("queued check-in") { stored.syncOperations.size == 4 }
        assertEquals(listOf(REGISTER_IDENTITY, CREATE_TRUST_INVITE, CREATE_CIRCLE, CHECK_IN_VENUE), stored.syncOperations.map { it.type })
        assertTrue(backend.requestLog.isEmpty())

        setOnline(true)
        await("replay") { stored.syncOperations.isEmpty() && state.session.hasServerSession && state.lastVenueCheckIn?.id?.startsWith("chk-") == true }
        await("mirrors") { state.me?.circles?.singleOrNull()?.id?.startsWith("cir-") == true }
        // Key-rotation posts are left out, since registration also publishes keys. Each remaining
        // entry, such as "POST /v1/circles -> 200", is reduced to its path, "/v1/circles".
        val posts = backend.requestLog.filter { it.startsWith("POST") && "/keys/rotate" !in it }.map { it.substringAfter(' ').substringBefore(" ->") }
        assertEquals(listOf("/v1/auth/register", "/v1/trust/invites", "/v1/circles"), posts.take(3))
        // The fourth post goes to a path under the new server circle id, before the check-in; five
        // posts in all.
        assertTrue(posts[3].startsWith("/v1/circles/cir-"))
        assertEquals("/v1/venues/check-ins", posts[4])
        assertEquals(5, posts.size)
        // The shown friend code is the server's: another user redeems it there.
        assertEquals("ACCEPTED", call("v1/trust/invites/accept", """{"inviteCode":"${state.lastInvite!!.inviteCode}"}""", otherUser("Motte")).text("status"))
    }

    /**
     * Offline, the phone verification, two redeems and the acknowledgement queue as four
     * operations. Meanwhile the joined circle shows "local active".
     */
    @Test fun offlinePhoneRedeemAndAckReplayOnceOnline() {
        val other = otherUser("Motte")
        val (friendCode, circleId, circleCode) = codesOf(other)
        register(phone = "+4915112345678")
        notifyMe(other)
        vm.refreshDashboard()
        await("server notification") { state.notifications.isNotEmpty() }
        setOnline(false)
        vm.verifyPhone()
        vm.acceptTrustInvite(friendCode)
        vm.acceptTrustInvite(circleCode)
        vm.acknowledgeNotification(state.notifications.single().id)
        await("queued") { stored.syncOperations.size == 4 }
        assertEquals("local active", state.me!!.circles.single().status)

        setOnline(true)
        // After replay, the joined circle must carry the server's circle id. The phone state, the
        // acknowledgement and the contact must all be mirrored.
        await("replayed") { stored.syncOperations.isEmpty() && state.me!!.circles.singleOrNull()?.id == circleId }
        await("mirrors") { state.me!!.user.phoneVerified && state.notifications.single().status == "ACKNOWLEDGED" &&
            state.me!!.contacts.map { it.displayName } == listOf("Motte") }
    }

    @Test fun failedOperationsAreMarkedAndRetried() {
        register()
        useUnreachableServer()
        vm.checkInVenue("club:7")
        // With the server unreachable, the check-in stays queued and is marked FAILED.
        await("marked failed") { stored.syncOperations.singleOrNull()?.status == SyncStatus.FAILED }
        vm.refreshDashboard()
        // The refresh must try the failed operation again, raising retryCount to at least 2 while
        // it stays FAILED.
        await("retried") { stored.syncOperations.single().let { it.retryCount >= 2 && it.status == SyncStatus.FAILED } }
        useServer(backend.baseUrl)
        vm.refreshDashboard()
        await("synced") { stored.syncOperations.isEmpty() && state.lastVenueCheckIn?.id?.startsWith("chk-") == true }
    }

    @Test fun expiredLocalCodesAreMarked() {
        register()
        backend.clock = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(-30))
        vm.createCircle("Familie", emptyList())
        await("expired code") { state.inviteCodes.singleOrNull()?.status == "expired" }
    }

    @Test fun serverMirrorsWinAndLocalOnlyEntriesStay() {
        register()
        val me = state.me!!
        runBlocking {
            // Seeds stale mirrors: a "cir-" circle and an "ntf-" notification that the server does
            // not have, next to local-only entries.
            app.offlineStore.update {
                it.copy(
                    me = me.copy(circles = listOf(CircleDto("cir-gone", me.user.id, "Alt", "ACTIVE"), CircleDto("local-circle-1", me.user.id, "Lokal", "local active"))),
                    notifications = listOf(NotificationDto("ntf-gone", title = "Alt", body = "", status = "DELIVERED"),
                        NotificationDto("local-notification-1", title = "Lokal", body = "", status = "pending sync")),
                )
            }
        }
        // One real circle is created on the server under this session's token.
        call("v1/circles", """{"name":"Familie"}""", runBlocking { app.sessionStore.snapshot().accessToken })
        vm.refreshDashboard()
        // After the merge, the stale server entries are gone, the server's "Familie" and the local
        // "Lokal" circles both remain, and only the local notification remains.
        await("merged") { state.me!!.circles.size == 2 && state.notifications.size == 1 }
        assertEquals(listOf("Familie", "Lokal"), state.me!!.circles.map { it.name })
        assertEquals(listOf("local-notification-1"), state.notifications.map { it.id })
    }

    @Test fun sosTakenBackOfflineIsCancelledOnTheServer() {
        register()
        setOnline(false)
        vm.triggerSos("Bahnsteig 4")
        // Offline, the SOS exists only locally until it is taken back.
        await("local sos") { state.lastIncident?.incident?.status == "SOS_TRIGGERED" }
        vm.cancelIncident(state.lastIncident!!.incident.id)
        await("taken back") { state.lastIncident?.incident?.status == "CANCELLED" }
        setOnline(true)
        vm.refreshDashboard()
        // After sync, the single incident must carry a server "inc-" id and the CANCELLED status.
        await("synced") { stored.syncOperations.isEmpty() && state.incidents.singleOrNull()?.id?.startsWith("inc-") == true }
        assertEquals("CANCELLED", state.incidents.single().status)
    }

    @Test fun panicDisarmedWhileTheServerIsUnreachableIsCancelledThere() {
        register()
        useUnreachableServer()
        vm.armPanic(null)
        await("armed") { state.lastIncident?.incident?.status == "PANIC_ARMED" }
        vm.disarmPanic()
        // With the server unreachable, both the arming and the disarming stay queued: two
        // operations.
        await("disarmed") { state.lastIncident?.incident?.status == "CANCELLED" && stored.syncOperations.size == 2 }
        useServer(backend.baseUrl)
        vm.refreshDashboard()
        await("synced") { stored.syncOperations.isEmpty() && state.incidents.singleOrNull()?.id?.startsWith("inc-") == true }
        assertEquals("CANCELLED", state.incidents.single().status)
        // No request path may carry a "local-" id, so replay sends server ids in place of local
        // ones.
        assertTrue(backend.requestLog.none { "local-" in it })
    }

    @Test fun journeyStartedAndEndedOfflineArrivesOnTheServer() {
        register()
        setOnline(false)
        startJourney()
        vm.arriveJourney(stored.journeys.single().id)
        await("arrived") { stored.journeys.single().status == "arrived" }
        setOnline(true)
        // After sync, the journey carries the server's "jrn-" id, and the arrive call used that
        // id.
        await("synced") { stored.syncOperations.isEmpty() && stored.journeys.single().id.startsWith("jrn-") }
        assertEquals("ARRIVED", stored.journeys.single().status)
        assertTrue("POST /v1/safety/journeys/${stored.journeys.single().id}/arrive -> 200" in backend.requestLog)
        assertTrue(backend.requestLog.none { "local-" in it })
    }

    @Test fun journeySharedWithAnOfflineCircleReachesTheServerWithIt() {
        register()
        setOnline(false)
        vm.createCircle("Familie", emptyList())
        await("local circle") { state.me?.circles?.size == 1 }
        startJourney(listOf(state.me!!.circles.single().id))
        setOnline(true)
        await("synced") { stored.syncOperations.isEmpty() && stored.journeys.single().id.startsWith("jrn-") }
        // The journey's circle id must follow the circle's switch from its local id to the
        // server's "cir-" id.
        assertEquals(state.me!!.circles.single().id, stored.journeys.single().circleId)
        assertTrue(stored.journeys.single().circleId!!.startsWith("cir-"))
    }

    @Test fun journeySharedWithACircleJoinedByCodeOfflineReachesTheServerWithIt() {
        val (_, circleId, circleCode) = codesOf(otherUser("Dachs"))
        register()
        setOnline(false)
        vm.acceptTrustInvite(circleCode)
        await("local circle") { state.me?.circles?.size == 1 }
        startJourney(listOf(state.me!!.circles.single().id))
        setOnline(true)
        await("synced") { stored.syncOperations.isEmpty() && stored.journeys.single().id.startsWith("jrn-") }
        // Here the server's circle id is known beforehand, so the journey must end up with exactly
        // that id.
        assertEquals(circleId, stored.journeys.single().circleId)
    }
}
