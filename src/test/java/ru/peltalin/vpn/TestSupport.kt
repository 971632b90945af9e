package ru.peltalin.vpn

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.robolectric.Shadows.shadowOf

/**
 * Waits for a text that appears once work off the main thread has answered. A spinner may turn
 * meanwhile, so the clock is moved a frame at a time rather than until the screen is still.
 */
fun ComposeTestRule.waitUntilText(text: String, substring: Boolean = false, timeoutMillis: Long = 30_000) =
    try {
        waitByFrames(timeoutMillis) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        mainClock.autoAdvance = false
        val shown = onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { texts(it) }
        mainClock.autoAdvance = true
        throw AssertionError("\"$text\" not shown; the screen shows $shown", e)
    }

private fun texts(node: SemanticsNode): List<String> =
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

fun ComposeTestRule.waitByFrames(timeoutMillis: Long = 30_000, condition: () -> Boolean) {
    mainClock.autoAdvance = false
    try {
        waitUntil(timeoutMillis) {
            mainClock.advanceTimeBy(FRAME_MILLIS)
            condition()
        }
    } finally {
        mainClock.autoAdvance = true
    }
}

private const val FRAME_MILLIS = 16L

/** Runs the main looper until [condition] holds, for work that finishes off the main thread. */
fun awaitCondition(timeoutMillis: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMillis ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
