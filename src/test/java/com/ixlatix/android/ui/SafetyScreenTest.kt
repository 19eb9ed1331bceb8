/*
 * Exercises the Safety tab of MainActivity under Robolectric. It covers address search and map
 * picking for a journey, starting and finishing a journey against a BackendStandIn, SOS and panic
 * through the SOS button, and a journey that waits for the location permission. GeocoderShadow
 * answers every geocoder lookup with the list the last place call set. openSafety grants location
 * by default, feeds one GPS location near Berlin, optionally starts in local mode and then opens
 * the tab. Results are read from the offline store snapshot, the mesh controller state, the
 * shadowed notification manager and the server's request log.
 */
package com.ixlatix.android.ui

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Address
import android.net.ConnectivityManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.children
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixlatix.android.IxlaTixApplication
import com.ixlatix.android.MainActivity
import com.ixlatix.android.data.local.SyncOperationType
import com.ixlatix.android.data.mesh.MeshMessageType
import com.ixlatix.android.data.network.AuthRegisterResponse
import com.ixlatix.android.data.network.ServerEndpointSettings
import com.ixlatix.android.data.network.TrustInviteDto
import com.ixlatix.stubs.backend.BackendStandIn
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog

/**
 * Robolectric's ShadowGeocoder (final) answers only the listener form of getFromLocationName; the
 * synchronous form the app calls asks the system service and times out. This shadow answers both
 * directions from [addresses].
 */
@Implements(Geocoder::class)
class GeocoderShadow {
    /**
     * Coordinates, name and maxResults are all ignored, so both directions give whatever list
     * place set last.
     */
    @Implementation fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int) = addresses

    @Implementation fun getFromLocationName(name: String, maxResults: Int) = addresses

    companion object {
        var addresses = emptyList<Address>()

        /**
         * Geocoder.isPresent is static, so it is shadowed in the companion; returning true lets
         * the app treat geocoding as available.
         */
        @JvmStatic @Implementation fun isPresent() = true
    }
}

/**
 * Every test in this class runs with GeocoderShadow in place of the platform Geocoder.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi", shadows = [GeocoderShadow::class])
class SafetyScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val container get() = (rule.activity.application as IxlaTixApplication).appContainer
    /**
     * Each read takes a new blocking snapshot, so waitUntil lambdas that use it see the current
     * store contents.
     */
    private val snapshot get() = runBlocking { container.offlineStore.snapshot() }

    private fun place(street: String) {
        // One address sits at 52.5, 13.4; the app shows it as "street, Berlin", the form the tests
        // assert.
        GeocoderShadow.addresses = listOf(Address(Locale.GERMANY).apply { thoroughfare = street; locality = "Berlin"; latitude = 52.5; longitude = 13.4 })
    }

    /**
     * This is a substring match with a 10-second limit, so "Vorfall: SOS_TRIGGERED" matches a
     * longer status line.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun openSafety(localOnly: Boolean = true, permission: Boolean = true) {
        if (permission) shadowOf(rule.activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        val locationManager = rule.activity.getSystemService(LocationManager::class.java)
        // The simulated location is 52.52, 13.405, stamped with the current wall and
        // elapsed-realtime clocks.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.52; longitude = 13.405; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Pass localOnly = false when an account was already registered from the start screen,
        // which then no longer offers local start.
        if (localOnly) rule.onNodeWithText("Nur lokal starten").performClick()
        rule.onNodeWithText("Safety").performClick()
    }

    private fun searchAddress(street: String) {
        place(street)
        // The typed text is "street 1"; the result shown comes only from the shadow's list.
        rule.onNodeWithText("Adresse (optional)").performTextInput("$street 1")
        rule.onNodeWithText("Adresse suchen").performClick()
        waitForText("Adresse gefunden")
    }

    @Test fun originAddressSearchAndMapTapFillTheJourney() {
        openSafety()
        place("Alexanderplatz")
        // Taking the current location looks up the simulated position in reverse, and the shadow
        // answers with Alexanderplatz.
        rule.onNodeWithText("Aktueller Standort").performClick()
        waitForText("Alexanderplatz, Berlin")
        searchAddress("Hauptstrasse")
        rule.onNodeWithText("Ziel").assertTextContains("Hauptstrasse, Berlin")
        // ETA from the straight line at 75 m per minute: 2.25 km take 31 minutes.
        rule.onNodeWithText("ETA").assertTextContains("31")

        rule.onNodeWithText("Ziel waehlen").performClick()
        rule.waitForIdle()
        // The search goes depth-first through the view tree and returns the first osmdroid MapView
        // it finds.
        fun find(view: View): MapView? = view as? MapView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        // The latest Robolectric dialog is the map dialog that "Ziel waehlen" opened; either !!
        // fails the test if it or its map is missing.
        val map = find(ShadowDialog.getLatestDialog().window!!.decorView)!!
        // The address must be set before the tap, because the tap's reverse lookup reads it.
        place("Parkweg")
        rule.runOnUiThread {
            // The tap at the map's centre goes straight to the map's single MapEventsOverlay on
            // the UI thread; single() fails if there are none or several.
            val tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.width / 2f, map.height / 2f, 0)
            map.overlays.filterIsInstance<MapEventsOverlay>().single().onSingleTapConfirmed(tap, map)
        }
        waitForText("Ziel auf Karte gesetzt")
        rule.onNodeWithText("Ziel uebernehmen").performClick()
        rule.onNodeWithText("Ziel").assertTextContains("Parkweg, Berlin")
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun journeyStartsWithChosenFriendsAndCirclesAndArrives() {
        // This server has no API key. It is started inside the test, and the finally block stops
        // it even when an assertion fails.
        val server = BackendStandIn().start()
        try {
            // The server URL is written straight into the endpoint store instead of through the
            // settings form.
            runBlocking { container.serverEndpointStore.save(ServerEndpointSettings(server.baseUrl, null)) }
            val connectivity = rule.activity.getSystemService(ConnectivityManager::class.java)!!
            // Reporting the active network to every registered callback brings the app online.
            shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
            rule.onNodeWithText("Mail inbox key 1").performTextInput("Nachtfalter")
            rule.onNodeWithText("Geraet registrieren").performClick()
            waitForText("Sign out")
            // A second account on the server invites this one; this one redeems the code and creates a circle.
            fun post(path: String, body: String, token: String? = null) = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI(server.baseUrl + path)).POST(HttpRequest.BodyPublishers.ofString(body))
                    .header("Content-Type", "application/json").apply { token?.let { header("Authorization", "Bearer $it") } }.build(),
                HttpResponse.BodyHandlers.ofString(),
            ).body()
            // The second account needs a nonblank publicKey; an RSA key from the JDK's SunRsaSign
            // provider supplies real encoded bytes.
            val key = KeyPairGenerator.getInstance("RSA", "SunRsaSign").genKeyPair().public.encoded
            val register = """{"pseudonym":"Mond","deviceLabel":"B","publicKey":"${Base64.getEncoder().encodeToString(key)}"}"""
            // baseUrl ends with "/", so the paths are given without a leading slash; register
            // needs no token.
            val friend = Json.decodeFromString<AuthRegisterResponse>(post("v1/auth/register", register))
            // The friend's empty invite request gets a "T-" code that anyone except the inviter
            // can accept.
            val invite = Json.decodeFromString<TrustInviteDto>(post("v1/trust/invites", "{}", friend.session.accessToken))
            rule.onNodeWithText("Trust").performClick()
            rule.onNodeWithText("Freundescode oder Circle code").performTextInput(invite.inviteCode)
            rule.onNodeWithText("Freunde verbinden").performClick()
            // Accepting links both accounts as contacts, so this account's me response gains the
            // friend.
            rule.waitUntil(10_000) { snapshot.me?.contacts.orEmpty().isNotEmpty() }
            rule.onNodeWithText("Circle erstellen").performClick()
            // Ids the server gives start with "cir-", so waiting for an id without the "local-"
            // prefix waits for the server's circle.
            rule.waitUntil(10_000) { snapshot.me?.circles.orEmpty().any { !it.id.startsWith("local-") } }
            val circle = snapshot.me!!.circles.single()
            openSafety(localOnly = false)
            searchAddress("Hauptstrasse")
            rule.onNodeWithText("ETA").performTextInput("25")
            rule.onNodeWithText("Freunde und Circles auswaehlen").performScrollTo().performClick()
            waitForText("Mond")
            rule.onNodeWithText("Mond").performClick()
            rule.onNodeWithText("Noir Circle").performClick()
            rule.onNodeWithText("Auswahl uebernehmen").performClick()
            // The picker's summary joins the chosen friend and circle names with ", ".
            rule.onNodeWithText("Mond, Noir Circle").assertExists()
            rule.onNodeWithText("Heimweg starten").performScrollTo().performClick()

            rule.waitUntil(10_000) { snapshot.journeys.singleOrNull()?.status == "ACTIVE" }
            val journey = snapshot.journeys.single()
            // The stored journey keeps the chosen friend's server user id and circle id.
            assertEquals(listOf(friend.user.id), journey.friendUserIds)
            assertEquals(listOf(circle.id), journey.selectedCircleIds)
            assertTrue(server.requestLog.contains("POST /v1/safety/journeys -> 200"))
            waitForText("Heimweg nach Hauptstrasse, Berlin")
            // The decor view is drawn into a bitmap by hand, which needs this test's NATIVE
            // graphics mode.
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            File("target/safety-tab.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

            rule.onNodeWithText("Sicher angekommen").performScrollTo().performClick()
            rule.waitUntil(10_000) { snapshot.journeys.single().status == "ARRIVED" }
            // The arrive path uses the stored journey id, so the app must have stored the server's
            // id.
            assertTrue(server.requestLog.contains("POST /v1/safety/journeys/${journey.id}/arrive -> 200"))
        } finally {
            server.stop()
        }
    }

    @Test fun shortPressTriggersSosOnTheMeshAndCanBeCancelled() {
        // The notification permission lets the app post the local SOS notification checked below.
        shadowOf(rule.activity.application).grantPermissions(POST_NOTIFICATIONS)
        openSafety()
        // This hint becomes the location of the SOS mesh message.
        rule.onNodeWithText("Standort-Hinweis").performTextInput("Parkdeck Ebene 2")
        // Down then up with no time advanced is a short press, which triggers SOS without arming
        // first.
        rule.onNodeWithText("SOS").performScrollTo().performTouchInput { down(center); up() }
        waitForText("Vorfall: SOS_TRIGGERED")
        rule.onNodeWithText("Triggered").assertExists()
        rule.waitUntil(5_000) {
            container.meshController.state.value.messages.any { it.type == MeshMessageType.SOS && it.location == "Parkdeck Ebene 2" }
        }
        // Offline here: the SOS waits in the sync queue, and a local notification is posted.
        assertTrue(snapshot.syncOperations.any { it.type == SyncOperationType.TRIGGER_SOS })
        val notifications = shadowOf(rule.activity.getSystemService(NotificationManager::class.java)).allNotifications
        // Robolectric's NotificationManager shadow keeps every posted notification, so the title
        // can be read back.
        assertTrue(notifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "SOS ausgelost" })
        rule.onNodeWithText("SOS zuruecknehmen").performScrollTo().performClick()
        rule.waitUntil(10_000) { snapshot.lastIncident?.incident?.status == "CANCELLED" }
        rule.onNodeWithText("Cancelled").assertExists()
    }

    @Test fun holdingArmsThenReleaseTriggersSosAndAllesOkDisarms() {
        openSafety()
        val button = rule.onNodeWithText("SOS").performScrollTo()
        button.performTouchInput { down(center) }
        // Holding for one second on the compose clock arms panic mode, so the hold threshold is at
        // most one second.
        rule.mainClock.advanceTimeBy(1_000)
        waitForText("Vorfall: PANIC_ARMED")
        rule.onNodeWithText("Armed").assertExists()
        // A cancelled hold shows Idle again; the armed incident waits for "Alles OK".
        button.performTouchInput { cancel() }
        rule.onNodeWithText("Idle").assertExists()
        rule.onNodeWithText("Alles OK").performScrollTo().performClick()
        rule.waitUntil(10_000) { snapshot.lastIncident?.incident?.status == "CANCELLED" }
        rule.onNodeWithText("Idle").assertExists()

        button.performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(1_000)
        waitForText("Vorfall: PANIC_ARMED")
        // The armed incident's id is kept so the check after release can find it among all
        // incidents.
        val armed = snapshot.lastIncident!!.incident.id
        button.performTouchInput { up() }
        waitForText("Vorfall: SOS_TRIGGERED")
        // Releasing an armed hold cancels the armed incident and creates a separate SOS incident.
        assertEquals("CANCELLED", snapshot.incidents.single { it.id == armed }.status)
    }

    @Test fun startWithoutLocationPermissionWaitsForTheGrant() {
        // Both fine and coarse location are denied, and openSafety(permission = false) grants
        // nothing back.
        shadowOf(rule.activity.application).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        openSafety(permission = false)
        searchAddress("Hauptstrasse")
        rule.onNodeWithText("ETA").performTextInput("15")
        rule.onNodeWithText("Heimweg starten").performScrollTo().performClick()
        rule.waitForIdle()
        // ShadowActivity records the last permission request, so a non-null value shows the app
        // asked for permission instead of starting.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertNotNull(request)
        assertTrue(snapshot.journeys.isEmpty())

        shadowOf(rule.activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        rule.runOnUiThread {
            // The result is delivered by hand with the first requested permission granted and the
            // second denied.
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        }
        rule.waitUntil(10_000) { snapshot.journeys.isNotEmpty() }
        // The ETA typed before the permission request is kept through the grant.
        assertEquals(15, snapshot.journeys.single().etaMinutes)
    }
}
