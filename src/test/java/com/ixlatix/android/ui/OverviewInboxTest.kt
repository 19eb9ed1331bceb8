/*
 * Drives MainActivity under Robolectric through its visible controls and checks the effects in the
 * view model state, the app container's stores and the request log of a BackendStandIn that each
 * test instance starts on a free port. Most tests begin with signUp, which reports a network as
 * available, starts locally, points the server settings at that server with the key "geheim" and
 * registers a device. After that, each test clicks or types into controls found by their text,
 * then polls with waitFor until state, a store snapshot or the log shows the result. node scrolls
 * the screen's single scrollable list to a text first, so controls below the fold can be reached.
 * The two NATIVE-graphics tests also write PNG screenshots under target/screens.
 */
package com.ixlatix.android.ui

import android.graphics.Bitmap
import android.net.ConnectivityManager
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixlatix.android.IxlaTixApplication
import com.ixlatix.android.MainActivity
import com.ixlatix.android.data.mesh.MeshMessageType
import com.ixlatix.android.data.network.NotificationDto
import com.ixlatix.android.data.network.SafetyIncidentListItemDto
import com.ixlatix.stubs.backend.BackendStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetwork

/** Overview, Inbox and the chrome, driven through their controls on MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class OverviewInboxTest {
    /**
     * A fresh MainActivity is launched for each test, so container and viewModel are getters that
     * always read the current activity.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit builds one instance per test method, so each test gets its own BackendStandIn with
     * empty state. Every request without the x-api-key "geheim" is answered with 401, which is why
     * signUp types the same key.
     */
    private val server = BackendStandIn(apiKey = "geheim").start()
    private val container get() = (rule.activity.application as IxlaTixApplication).appContainer
    private val viewModel get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    @After fun stopServer() = server.stop()

    /** The node with this text, scrolled into view first when it belongs to the screen's list. */
    private fun node(text: String): SemanticsNodeInteraction {
        // A match outside any scrollable ancestor (a tab, a top bar) needs no scroll. Otherwise
        // the one node with a scroll-to-node action scrolls until a child with the text is
        // composed. onNode fails when there are no such nodes or several.
        if (rule.onAllNodes(hasText(text) and !hasAnyAncestor(hasScrollToNodeAction())).fetchSemanticsNodes().isEmpty()) {
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        }
        // onNodeWithText needs exactly one match, so a text that appears twice on screen makes
        // node fail.
        return rule.onNodeWithText(text)
    }
    private fun click(text: String) = node(text).performClick()
    /**
     * The field is found by its label text, and its whole content is replaced rather than appended
     * to.
     */
    private fun type(label: String, value: String) = node(label).performTextReplacement(value)
    // waitForIdle runs the main looper, where the view model's coroutines resume.
    private fun waitFor(check: () -> Boolean) = rule.waitUntil(15_000) { rule.waitForIdle(); check() }
    /**
     * This only sees composed nodes and never scrolls, so an item far down the list counts as
     * absent.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * It is true once any node with this text is enabled, which lets tests wait for a button that
     * unlocks after a server reply.
     */
    private fun enabled(text: String) = rule.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
    /**
     * This is a substring match on lines such as "POST /v1/auth/phone/verify -> 200", so any
     * status matches unless the part names one.
     */
    private fun logged(part: String) = server.requestLog.any { part in it }
    /**
     * It counts every GET of /v1/auth/me, whatever its status.
     */
    private fun meGets() = server.requestLog.count { it.startsWith("GET /v1/auth/me") }

    /**
     * captureToImage needs GraphicsMode NATIVE. The file path is relative to the working
     * directory, and a shot with the same name overwrites the older one.
     */
    private fun shot(name: String) = File("target/screens").apply { mkdirs() }.resolve("$name.png").outputStream().use {
        rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
    }

    /** Local start, the hidden server area pointed at the stand-in (with its key), Sign in, register. */
    private fun signUp(email: String = "") {
        // Robolectric's default network lacks the internet capability: report one as available.
        val network = ShadowNetwork.newInstance(1)
        shadowOf(rule.activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onAvailable(network) }
        click("Nur lokal starten")
        // The stored settings (or their default URL) prefill the fields once loaded.
        waitFor { viewModel.uiState.value.serverEndpointSettings.baseUrl != null }
        // Typing only after the prefill keeps the loaded values from replacing what is typed.
        type("Server-URL", server.baseUrl)
        type("API-Key", "geheim")
        click("Server speichern")
        // Clicking Sign in only after the store holds this URL sends the registration to this
        // server rather than to the default URL.
        waitFor { runBlocking { container.serverEndpointStore.snapshot() }.baseUrl == server.baseUrl }
        click("Sign in")
        type("Mail inbox key 1", "Nachtfalter")
        // The server texts a phone code only when a number is registered, and
        // verifyPhoneAndRotateKeysReachTheServer needs that pending code.
        type("Mail inbox key 2", "+491701234567")
        // With the default empty value the account is registered without an email, because the
        // server turns a blank email into null.
        type("Mail inbox key 3", email)
        click("Geraet registrieren")
        waitFor { viewModel.uiState.value.session.hasServerSession }
    }

    /**
     * The taller 3000 dp screen lets the screenshot hold more of the overview.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w411dp-h3000dp-xhdpi")
    fun serverAreaSignInAndRefresh() {
        signUp()
        // Waiting for the first sync to finish keeps its own GET /v1/auth/me from being counted as
        // the Refresh.
        waitFor { viewModel.uiState.value.statusMessage == "Dashboard synced" }
        val before = meGets()
        click("Refresh")
        waitFor { meGets() > before }
        shot("overview")
    }

    @Test fun verifyPhoneAndRotateKeysReachTheServer() {
        signUp()
        click("Telefon verifizieren")
        // The server texts "000000" as the phone code, and that is the code the app sends.
        waitFor { logged("POST /v1/auth/phone/verify") }
        // Registration already published one set of keys.
        click("Schluessel rotieren")
        // Only successful rotations are counted, so the click has gone through once there are two
        // of them.
        waitFor { server.requestLog.count { "/keys/rotate -> 200" in it } == 2 }
    }

    @Test fun emailCodeConfirmsOnlyOnceSent() {
        signUp()
        type("Mail-Code", "000000")
        // Even with six digits typed, confirming stays disabled until a mail challenge has been
        // started.
        node("Mail bestaetigen").assertIsNotEnabled()
        type("Mail-Adresse", "falter@example.org")
        click("Mail-Code senden")
        waitFor { enabled("Mail bestaetigen") }
        // latestCode reads the server's outbox; the !! fails the test if no mail went to that
        // address.
        type("Mail-Code", server.latestCode("falter@example.org")!!)
        click("Mail bestaetigen")
        waitFor { viewModel.uiState.value.me?.user?.emailVerified == true }
    }

    @Test fun signOutThenRecoveryTakesOverTheAccount() {
        // Email recovery looks the account up by pseudonym plus email, so the email must be
        // registered here.
        signUp(email = "falter@example.org")
        click("Sign out")
        waitFor { shows("Nur lokal starten") }
        click("Nur lokal starten")
        node("Wiederherstellungscode senden").assertIsNotEnabled()
        type("Wiederherstellungscode", "000000")
        node("Geraet uebernehmen").assertIsNotEnabled()
        type("Pseudonym", "Nachtfalter")
        type("Verifizierte Mail", "falter@example.org")
        click("Wiederherstellungscode senden")
        waitFor { enabled("Geraet uebernehmen") }
        // Registration sends no mail code, so the newest code for this address is the recovery
        // code.
        type("Wiederherstellungscode", server.latestCode("falter@example.org")!!)
        click("Geraet uebernehmen")
        waitFor { viewModel.uiState.value.session.hasServerSession }
    }

    /**
     * No server call is involved: the status must appear in the mesh controller's own message
     * list.
     */
    @Test fun localMeshStartsAndSendsStatus() {
        signUp()
        node("Status senden").assertIsNotEnabled()
        click("Lokales Mesh starten")
        type("Lokaler Status", "Bin am Ausgang")
        type("Ort (optional)", "Halle 2")
        click("Status senden")
        waitFor {
            container.meshController.state.value.messages
                .any { it.type == MeshMessageType.STATUS && it.body == "Bin am Ausgang" && it.location == "Halle 2" }
        }
    }

    /**
     * Without signUp the app stays local, so the preference is checked only in its store.
     */
    @Test fun notificationSwitchTurnsCategoryOff() {
        click("Nur lokal starten")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(isToggleable())
        // The first toggleable node is taken to be the switch for the safety category; the wait
        // checks exactly that flag.
        rule.onAllNodes(isToggleable())[0].performClick()
        waitFor { !runBlocking { container.notificationPreferencesStore.snapshot() }.safetyEnabled }
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun inboxListsAndAcknowledges() {
        click("Nur lokal starten")
        waitFor { !viewModel.uiState.value.isLoading }
        // Writing the offline store directly puts one SENT and one ACKNOWLEDGED notification, plus
        // an incident, on the Inbox without any server.
        runBlocking {
            container.offlineStore.update {
                it.copy(
                    notifications = listOf(
                        NotificationDto("local-1", title = "Alarm von Mira", body = "Mira braucht Hilfe.", status = "SENT"),
                        NotificationDto("local-2", title = "Mira ist sicher angekommen", body = "Heimweg beendet.", status = "ACKNOWLEDGED"),
                    ),
                    incidents = listOf(SafetyIncidentListItemDto("inc-1", "u", "d", "SOS_TRIGGERED", "critical", true, "Warten", lastKnownLocation = "Halle 2")),
                )
            }
        }
        rule.onNodeWithText("Inbox").performScrollTo().performClick()
        waitFor { shows("Alarm von Mira") }
        // Only the SENT notification offers "Quittieren", so exactly one such button appears.
        assertEquals(1, rule.onAllNodesWithText("Quittieren").fetchSemanticsNodes().size)
        shot("inbox")
        click("Quittieren")
        // In local mode the acknowledgement is seen as the first stored notification changing to
        // ACKNOWLEDGED.
        waitFor { runBlocking { container.offlineStore.snapshot() }.notifications[0].status == "ACKNOWLEDGED" }
    }
}
