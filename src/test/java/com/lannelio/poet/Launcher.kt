package com.lannelio.poet

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the program as its user sees it: the real MainActivity under Robolectric. Once it has
 * settled it prints the texts on its screen and writes a picture of it to target/screen.png.
 * Run by README's start command (mvn test -Dtest=Launcher); not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // More than one "今日" node means the bar and the today screen have both rendered. The bar
        // exists only once content has loaded.
        app.waitUntil(20_000) { app.onAllNodesWithText("今日").fetchSemanticsNodes().size > 1 }
        // Walks the unmerged tree, so each Text is listed on its own rather than merged into its
        // parent.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        println("== MainActivity shows ==")
        texts(app.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        val view = app.activity.window.decorView
        // With GraphicsMode NATIVE, drawing the decor view yields real pixels. The bitmap takes
        // the window's size.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG ignores the quality argument. The file is overwritten on every run.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== picture: target/screen.png ==")
    }
}
