package com.pelnono.games

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.pelnono.stubs.AiServer
import com.pelnono.stubs.Ember
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class WordsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<GamesActivity>()

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(20_000) { shown(text) }
    private fun stored() = WordsGames.all(rule.activity).single()
    // The square to the right of the one showing this text.
    private fun besides(text: String) = rule.onNodeWithText(text).performTouchInput { click(Offset(width * 1.5f, height / 2f)) }

    @Test
    fun playsAWordAgainstAnAiAndReloads() {
        Ember.link()
        WordsGames.add(rule.activity)
        WordsGames.save(rule.activity, stored().copy(mine = "ATQZXJK", theirs = "EDRSINO", bag = "EESSAAIIOONNRRTTLLDD"))
        rule.onNodeWithText("Words with Your Agent").performClick()
        rule.onNodeWithText("Against no one yet").performClick()
        // A new game asks for the opponent first.
        waitFor("CLAUDE")
        rule.onNodeWithText("CLAUDE").performClick()
        rule.onNodeWithText("Claude Sonnet 5").performClick()
        waitFor("Your turn. Pick a tile")

        // AT over the centre star, checked and scored as it is laid.
        rule.onNodeWithText("A").performClick()
        rule.onNodeWithText("★").performClick()
        rule.onNodeWithText("T").performClick()
        besides("A")
        waitFor("AT: 4 points")
        rule.onNodeWithText("Play").performClick()

        // The agent answers with one of the plays its prompt listed.
        rule.waitUntil(30_000) { stored().log.size == 2 }
        val g = stored()
        assertEquals(listOf("You: AT (4)", "A", "T", "4"), listOf(g.log[0], "${g.board[112]}", "${g.board[113]}", "${g.myScore}"))
        val (word, score) = Regex("^Claude Sonnet 5: (\\w+).* \\((\\d+)\\)$").find(g.log[1])!!.destructured
        val prompt = AiServer.asked.last().getJSONArray("messages").getJSONObject(1).getString("content")
        assertTrue(prompt.lines().any { it.startsWith("$word at ") && it.endsWith("($score)") })
        assertEquals(score.toInt(), g.theirScore)

        // Both moves and the opponent come back from the saved game.
        rule.onNodeWithText("<").performClick()
        rule.onNodeWithText("Against Claude Sonnet 5").performClick()
        waitFor("You: AT (4)")
        waitFor(g.log[1])
        // The saved opponent is found again: no picker, and it is your turn against it.
        waitFor("Your turn. Pick a tile")
        assertTrue(!shown("Play against"))

        // GPT-5 takes seat 1 and plays from its rack; the agents play on until paused.
        rule.onNodeWithText("You").performClick()
        rule.onNodeWithText("GPT").performClick()
        rule.onNodeWithText("GPT-5").performClick()
        rule.waitUntil(30_000) { stored().log.size >= 3 }
        rule.onNodeWithText("Pause").performClick()
        waitFor("Paused.")
        assertEquals("GPT-5", stored().firstName)
        assertTrue(stored().log[2].startsWith("GPT-5"))
    }
}
