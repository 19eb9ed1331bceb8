/*
 * Renders the running activity to a PNG and dumps its on-screen texts, under Robolectric's native
 * graphics on a fixed 411x891dp xhdpi screen. The single test waits in several rounds, draws the
 * window's decor view into a bitmap, then walks each root's unmerged semantics tree depth-first
 * through texts.
 */
package com.ixlatix.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (left out of `mvn -B test`):
 * `mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 * Opens MainActivity inside the application, lets it settle, and writes target/start/screen.png
 * (the drawn window) and target/start/screen.txt (the texts on screen, in semantics order).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        // Five rounds of an idle wait plus 200 ms of sleep, about one second in all, give
        // background work that waitForIdle alone may not cover a chance to post its results. The
        // last waitForIdle lets those results recompose before drawing.
        repeat(5) { rule.waitForIdle(); Thread.sleep(200) }
        rule.waitForIdle()
        val out = File("target/start").apply { mkdirs() }
        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's laid-out size. At xhdpi, density 2, a window filling
        // 411x891dp gives 822x1782 pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The unmerged tree keeps each node's own texts rather than folding them into merged
        // parents.
        val texts = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts)
        File(out, "screen.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        println("start: ${out.path}/screen.png ${bitmap.width}x${bitmap.height}, ${texts.size} texts in ${out.path}/screen.txt")
    }

    /**
     * For each node this emits its text, then its editable text in brackets, then its content
     * description in parentheses, and drops blanks and an empty field's "[]". All children follow
     * in order. For example, a node with Text ["A", "B"] and description ["icon"] yields "A B" and
     * "(icon)".
     */
    private fun texts(node: SemanticsNode): List<String> = listOfNotNull(
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
    ).filter { it.isNotBlank() && it != "[]" } + node.children.flatMap(::texts)
}
