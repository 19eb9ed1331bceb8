/*
 * Launches MainActivity under Compose and checks the start screen. Registration stays disabled
 * until a pseudonym is typed into the field found by its hint. The local-only start skips
 * onboarding and switches on local mode in the app container's shared mesh controller.
 */
package com.ixlatix.android.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixlatix.android.IxlaTixApplication
import com.ixlatix.android.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * A fixed screen size and density keep the layout, and so which nodes are on screen, the same on
 * every run.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppLaunchTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun opensOnboardingAndRegisterNeedsPseudonym() {
        rule.onNodeWithText("Mail inbox key 1").assertExists()
        rule.onNodeWithText("Geraet registrieren").assertIsNotEnabled()
        rule.onNodeWithText("Mail inbox key 1").performTextInput("Nachtfalter")
        rule.onNodeWithText("Geraet registrieren").assertIsEnabled()
    }

    @Test fun localOnlyStartSkipsOnboardingAndStartsMesh() {
        rule.onNodeWithText("Nur lokal starten").performClick()
        // Lets the click's navigation and the mesh start finish before the next screen is checked.
        rule.waitForIdle()
        rule.onNodeWithText("Sign in").assertExists()
        val app = rule.activity.application as IxlaTixApplication
        assertTrue(app.appContainer.meshController.state.value.localModeActive)
    }
}
