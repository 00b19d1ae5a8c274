/*
 * Plays 20 Questions in the three modes through the Compose UI: you guess against an agent's
 * secret, you keep a secret against an agent, and two agents play each other. Before each test
 * Ember.link() runs and a new game opens. Replies come from AiServer, whose queued list lets a
 * test force replies that can't be parsed. Each test reads the game back through
 * QuestionsGames.all, then leaves and reopens it to check the list row and scoreboard.
 */
package com.pelnono.games

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pelnono.games.Questions.Answer
import com.pelnono.stubs.AiServer
import com.pelnono.stubs.Ember
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QuestionsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<GamesActivity>()

    /**
     * Substring match: true if any node's text contains the given text.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(20_000) { shown(text) }
    /**
     * Fails unless exactly one 20 Questions game is stored.
     */
    private fun stored() = QuestionsGames.all(rule.activity).single()
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    // For what sits in a scrolling column, below the fold on a small screen.
    private fun scrollClick(text: String) = rule.onAllNodesWithText(text)[0].performScrollTo().performClick()
    /**
     * Types into the only text field on screen; a second editable node would make onNode fail.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextInput(text)

    @Before
    fun newGame() {
        // Runs before the activity's screens are opened, so the game list can offer agents.
        Ember.link()
        click("20 Questions")
        click("New game")
    }

    // Picks an agent of a family on the first chip still asking for one.
    private fun pick(family: String, name: String) {
        // The family list loads after the chip is tapped, hence the wait before clicking a family.
        scrollClick("Pick an agent")
        waitFor(family)
        scrollClick(family)
        scrollClick(name)
    }

    // Back to the list, where the row tells how it went (and the scoreboard counts it), and into the game again.
    private fun reload(row: String, board: String) {
        // The board text is checked before the row is tapped, so a stale scoreboard fails here.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText(board).assertExists()
        scrollClick(row)
        // "It was:" shows only once the reopened game shows its secret.
        waitFor("It was:")
    }

    @Test
    fun anAgentKeepsAndYouGuessItRight() {
        pick("CLAUDE", "Claude Sonnet 5")
        scrollClick("Start")
        // The keeper picks its secret asynchronously after Start; the test waits until it is
        // stored.
        rule.waitUntil(20_000) { stored().secret.isNotBlank() }
        assertEquals("giraffe", stored().secret)

        // The keeper fails to answer: Stop hands the question back to the box, paused.
        AiServer.queued += listOf("Hmm.", "Let me think.", "Hard to say.")
        type("Is it alive?")
        click("Ask")
        waitFor("Claude Sonnet 5 didn't answer Yes, No, Sometimes or Don't know.")
        click("Stop")
        click("Resume")
        // After Resume the field holds the question again, so Ask resends it unchanged.
        rule.onNode(hasSetTextAction()).assert(hasText("Is it alive?"))
        click("Ask")
        // The resent question gets an answer and is stored as the first turn.
        rule.waitUntil(20_000) { stored().turns.size == 1 }

        // The judge fails too: Skip judges the guess here, against the secret.
        AiServer.queued += listOf("Hmm.", "Let me think.", "Hard to say.")
        type("Giraffes")
        click("Guess")
        waitFor("didn't answer")
        click("Skip")
        // The win line uses the player name "You" as it is stored.
        waitFor("You wins")
        assertEquals(listOf(Questions.Turn("Is it alive?", false, Answer.DONT_KNOW), Questions.Turn("Giraffes", true, Answer.YES)), stored().turns)
        // The row counts the guess as a question, so two questions, and the scoreboard shows one
        // win out of one.
        reload("You guessed 'giraffe' in 2 questions", "You 1/1 · 2 questions on average")
        rule.onNodeWithText("Guess: Giraffes").assertExists()
    }

    @Test
    fun youKeepAndAnswerTheAgentsQuestions() {
        click("You keep a secret, an agent guesses")
        pick("GPT", "GPT-5")
        scrollClick("Start")
        // No to everything: the agent narrows its list by first letters, then guesses, and runs out.
        repeat(Questions.MAX) { i ->
            rule.waitUntil(20_000) { rule.onAllNodes(hasText("No") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(hasText("No") and hasClickAction()).performClick()
            // Each answer must be stored as a turn before the next one is given.
            rule.waitUntil(20_000) { stored().turns.size == i + 1 }
        }
        assertEquals("Does its name start with the letter G?", stored().turns[0].text)
        // With the questions used up, the agent's last turn is a guess.
        assertEquals(true, stored().turns.last().guess)
        waitFor("What was it?")
        type("Polar bear")
        // Reveal stores the typed secret as entered, capital letter kept.
        scrollClick("Reveal")
        assertEquals("Polar bear", stored().secret)
        // The agent's scoreboard shows no wins out of one game.
        reload("You kept 'Polar bear' secret through 20 questions", "GPT-5 0/1")
    }

    @Test
    fun agentsPlayEachOtherWhileYouWatch() {
        click("One agent keeps, another guesses: you watch")
        pick("CLAUDE", "Claude Sonnet 5")
        pick("GPT", "GPT-5")
        scrollClick("Start")
        // Both agents play without input; the test waits only for the win line.
        waitFor("GPT-5 wins")
        val g = stored()
        assertEquals("giraffe" to Answer.YES, g.secret to g.turns[0].answer)
        // The guesser's reason is stored with its turn.
        assertEquals(Questions.Turn("giraffe", true, Answer.YES, "it fits every answer"), g.turns[1])
        reload("GPT-5 guessed 'giraffe' in 2 questions", "GPT-5 1/1 · 2 questions on average")
        rule.onNodeWithText("giraffe").assertExists()
    }
}
