package com.lannelio.poet

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.net.Socket
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

typealias App = AndroidComposeTestRule<*, MainActivity>

/** Starts the poem service stand-in (stubs/) when nothing listens at backend.json's address. */
fun ensurePoemService() {
    // The address comes from the app's own asset, so the tests and the app point at the same
    // place.
    val url = URL(JSONObject(File("src/main/assets/backend.json").readText()).getString("url"))
    // A successful connect only shows that something listens there, not what it is.
    fun listening() = runCatching { Socket(url.host, url.port).close() }.isSuccess
    if (listening()) return
    val process = ProcessBuilder("python3", "stubs/poem_service.py").redirectErrorStream(true)
        .redirectOutput(File("target/poem_service.log")).start()
    // The process started here is killed when the JVM exits. A service that was already listening
    // is left alone.
    Runtime.getRuntime().addShutdownHook(Thread(process::destroy))
    // Waits up to 100 × 100 ms, about ten seconds, for the port to open.
    repeat(100) { if (listening()) return; Thread.sleep(100) }
    error("the poem service stand-in did not start")
}

/** Lets the main looper's clock run, so delayed work (the search's pause) comes due. */
fun settle(millis: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/**
 * Uses the activity's own store, so this is the same instance that viewModel() returned in
 * MainActivity.
 */
fun <A : ComponentActivity> model(activity: A) = ViewModelProvider(activity)[PoetViewModel::class.java]

val App.model get() = model(activity)

/** Waits until a node with this text is on screen. */
fun App.see(text: String, substring: Boolean = false) =
    waitUntil(10_000) { settle(); onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/**
 * "生平" appears only once content has loaded and the bottom bar exists.
 */
fun App.started() = see("生平")

fun App.click(text: String) {
    see(text)
    // see() accepts any node with the text; the click goes to the first one that is clickable.
    onAllNodes(hasText(text) and hasClickAction())[0].performClick()
    waitForIdle()
}

fun App.type(text: String) {
    // Assumes a single text field on screen; onNode fails if there are more.
    onNode(hasSetTextAction()).performTextReplacement(text)
    waitForIdle()
}

fun App.back() {
    // The dispatcher is driven on the UI thread.
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}

/** Polls, letting the main looper run, until the condition holds. */
fun waitFor(condition: () -> Boolean) {
    // Up to 500 rounds. Each advances the main looper's clock 20 ms, then sleeps 20 ms so work off
    // the main thread can progress.
    repeat(500) { settle(20); if (condition()) return; Thread.sleep(20) }
    error("condition not met")
}
