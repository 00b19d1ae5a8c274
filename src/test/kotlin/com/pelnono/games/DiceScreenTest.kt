/*
 * Plays one round of Bluff Dice against an AI through the screens, then reopens the stored game.
 * The test waits on shown text, because the AI's turns arrive after taps. It reads DiceGames
 * storage to check the dice total, the reveals and the round. Each wait accepts either side
 * opening, so the test passes whoever starts.
 */
package com.pelnono.games

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelnono.stubs.Ember
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiceScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<GamesActivity>()

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(20_000) { shown(text) }
    /**
     * Exactly one game is expected in storage, and single throws otherwise.
     */
    private fun stored() = DiceGames.all(rule.activity).single()

    @Test
    fun playsARoundAgainstAnAiAndReloads() {
        Ember.link()
        rule.onNodeWithText("Bluff Dice").performClick()
        rule.onNodeWithText("New game").performClick()
        // A game can't start until an AI is added.
        rule.onNodeWithText("Add at least one AI.").assertExists()
        rule.onNodeWithText("Add an AI").performClick()
        waitFor("CLAUDE")
        rule.onNodeWithText("CLAUDE").performClick()
        rule.onNodeWithText("Claude Sonnet 5").performClick()
        rule.onNodeWithText("Play").performScrollTo().performClick()

        // Whoever opens, the AI answers a bid of yours with the smallest raise.
        waitFor("Your turn")
        // The bid button's text starts with 'Bid' followed by two spaces.
        rule.onNodeWithText("Bid  ", substring = true).performScrollTo().performClick()
        // The AI answers the bid with its smallest raise.
        waitFor("the smallest raise.")
        waitFor("Your turn")
        rule.onNodeWithText("Call bluff").performScrollTo().performClick()
        waitFor("You challenged Claude Sonnet 5's bid of")
        // After the challenge the stored total is nine dice.
        assertEquals(9, stored().total)
        rule.onNodeWithText("Next round").performScrollTo().performClick()
        // The loser opens round 2: you, or the AI with a bid of its own.
        rule.waitUntil(20_000) { shown("Bid  ") || stored().moves.any { it.round == 2 } }

        // Back on the list, the game's entry is found by its 'Round 2' text.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Round 2", substring = true).performClick()
        // Reopened, the game still holds one reveal and round 2, and it shows the reveal line
        // again.
        assertEquals(listOf(1, 2), stored().let { g -> listOf(g.reveals.size, g.round) })
        rule.onAllNodesWithText("You challenged Claude Sonnet 5's bid of", substring = true)[0].assertExists()
    }
}
