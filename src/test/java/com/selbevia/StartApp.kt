package com.selbevia

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import robohash.RoboHashStub

/**
 * The app's start under its host: launches MainActivity under Robolectric with the RoboHash
 * stand-in running, waits for the home screen and prints the texts it shows. Run by the README's
 * start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val server = RoboHashStub.start()
        val user = compose.activity.getString(R.string.default_user_2)
        // Waits up to 10 s for the default user's name, which shows the home screen is up.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(user).fetchSemanticsNodes().isNotEmpty() }
        println("---- ${compose.activity.title} home screen ----")
        fun print(node: SemanticsNode) {
            // Nodes composed only for measuring are never placed, so they are skipped.
            if (!node.layoutInfo.isPlaced) return
            node.config.getOrNull(SemanticsProperties.Text)?.let { println(it.joinToString(" ")) }
            node.children.forEach(::print)
        }
        print(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        // A delay of 0 closes the server without waiting for open exchanges to finish.
        server.stop(0)
    }
}
