/*
 * Drives the chat tab end to end with one peer. The app starts local-only, the peer connects, and
 * the user creates a room and sends a message. The peer then replies encrypted to the app's key.
 * The test checks that the peer saw only ciphertext, that the reply shows with the sender label
 * and raises a single notification, and finally renders the window to a PNG.
 */
package com.ixlatix.android.ui

import android.Manifest
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixlatix.android.IxlaTixApplication
import com.ixlatix.android.MainActivity
import com.ixlatix.android.data.mesh.MeshMessageType.CHAT
import com.ixlatix.android.data.mesh.MeshPeerDevice
import com.ixlatix.android.data.mesh.until
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MeshChatScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun chatTabTalksEncryptedWithANearbyDevice() {
        val app = rule.activity.application as IxlaTixApplication
        // Granted first so the incoming reply can post its notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val mesh = app.appContainer.meshController
        // Advertising before the local-only start lets the app find the peer as soon as its mesh
        // begins.
        val peer = MeshPeerDevice("peer", "Mira").advertise()
        rule.onNodeWithText("Nur lokal starten").performClick()
        rule.onNodeWithText("Chat").performClick()
        // The HELLO exchange is done once the peer holds a key and the app shows a message from
        // the peer's user.
        until { peer.helloKeys.isNotEmpty() && mesh.state.value.messages.any { it.senderUserId == peer.userId } }

        rule.onNodeWithText("Raumname").performTextInput("Hinterhof")
        rule.onNodeWithText("Erstellen").performClick()
        rule.onNodeWithText("Nachricht an Hinterhof schreiben...").performTextInput("Bin am Tor")
        rule.onNodeWithText("Senden").performClick()
        until { peer.received.any { it.type == CHAT } }
        val sent = peer.received.single { it.type == CHAT }
        // The clear body shows only the marker; text and room name come out only after decryption.
        assertEquals(listOf("[encrypted]", "Bin am Tor", "Hinterhof"), listOf(sent.body, peer.content(sent).body, peer.content(sent).roomName))

        // Reusing the room id of the app's message puts the reply into the room just created.
        peer.send(peer.envelope(CHAT, "Komme gleich", sent.roomId, "Hinterhof"), mapOf(peer.helloKeys.entries.single().toPair()))
        until { mesh.state.value.messages.any { it.body == "Komme gleich" } }
        rule.waitForIdle()
        rule.onNodeWithText("Komme gleich").assertExists()
        rule.onNodeWithText("Mira").assertExists()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        until { notifications.allNotifications.isNotEmpty() }
        // Exactly one notification, for the incoming chat.
        assertEquals(listOf("Neue Chatnachricht"), notifications.allNotifications.map { it.extras.getString("android.title") })

        val view = rule.activity.window.decorView
        // NATIVE graphics mode makes this draw produce real pixels; the PNG is written under
        // target/mesh.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/mesh").mkdirs()
        File("target/mesh/chat.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
