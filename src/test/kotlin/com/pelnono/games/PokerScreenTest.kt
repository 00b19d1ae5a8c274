/*
 * Plays one heads-up poker hand through the UI against an AI agent, after Ember.link(). It then
 * checks the saved table that PokerGames.all reads back from the activity: the log, the pot paid
 * out and the chip total. Last, it leaves the game, reopens it from the list and expects the same
 * log, so the hand must survive being stored and loaded.
 */
package com.pelnono.games

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelnono.stubs.Ember
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PokerScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<GamesActivity>()

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * single() fails unless exactly one poker game is stored, so the test relies on a fresh store
     * for each run.
     */
    private fun stored() = PokerGames.all(rule.activity).single().table

    @Test
    fun playsAHandToTheShowdownAgainstAnAiAndReloads() {
        Ember.link()
        rule.onNodeWithText("Ember Games · Poker").performClick()
        rule.onNodeWithText("New game").performClick()
        rule.onNodeWithText("Deal").assertExists()
        rule.onNodeWithText("Add an AI player").performClick()
        // The agent families load asynchronously, so the test waits for the family chip before
        // clicking it.
        rule.waitUntil(20_000) { shown("CLAUDE") }
        rule.onNodeWithText("CLAUDE").performClick()
        rule.onNodeWithText("Claude Sonnet 5").performClick()
        rule.onNodeWithText("Deal").performClick()

        // Heads-up you deal and post the small blind, so you act first: call. The AI checks its
        // option, then it opens each later street and you check behind.
        rule.onNodeWithText("Your turn").assertExists()
        rule.onNodeWithText("Call 10").performClick()
        // Each pass waits for either the end of the hand or a Check button, then checks. The
        // hand's length is not fixed here, so the loop stops only when "Next hand" shows.
        while (!shown("Next hand")) {
            rule.waitUntil(20_000) { shown("Next hand") || shown("Check") }
            if (!shown("Next hand")) rule.onNodeWithText("Check").performClick()
        }
        val t = stored()
        assertTrue(t.handOver)
        // Five entries per seat: the blind, then one action on each of the four streets.
        assertEquals(listOf("sb", "call", "check", "check", "check"), t.log.filter { it.seat == 0 }.map { it.what }.take(5))
        assertEquals(listOf("bb", "check", "check", "check", "check"), t.log.filter { it.seat == 1 }.map { it.what }.take(5))
        // Small blind 10 plus call 10, plus big blind 20, makes a pot of 40, paid out in one or
        // more win entries.
        assertEquals(40, t.log.filter { it.what == "win" }.sumOf { it.amount })
        // No chips are created or lost: the seats hold the same 2000 after the pot is paid out.
        assertEquals(2000, t.seats.sumOf { it.chips })
        rule.onAllNodesWithText("Claude Sonnet 5 shows", substring = true)[0].assertExists()

        rule.onNodeWithContentDescription("Back").performClick()
        // The list row for the saved game starts with the hand number; tapping it reloads the game
        // from storage.
        rule.onNodeWithText("Hand 1 · ", substring = true).performClick()
        rule.onNodeWithText("Next hand").assertExists()
        rule.onAllNodesWithText("%d chips".format(t.seats[1].chips), substring = true)[0].assertExists()
        // The reloaded log must equal the one read before leaving.
        assertEquals(t.log, stored().log)
    }
}
