/*
 * Prints the first screen's strings: the compose rule starts MainActivity, then every semantics
 * node carrying Text is collected from the unmerged tree, so child texts stay separate nodes
 * instead of folding into their parents.
 */
package com.milaria.parent

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.milaria.parent.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): Robolectric, the app's host, creates ParentApp and launches
 * MainActivity from the manifest; this prints the texts its first screen shows, one a line.
 * Surefire's includes leave it out of the test command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println(it.text) }
    }
}
