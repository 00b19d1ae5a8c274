/*
 * Checks Bluff Dice rules on a fixed two-player game, and an AI turn against a stub server. game()
 * deals You [5,5,1,2,3] and Bot [5,6,6,1,4], and the worked counts below rely on that deal. Bids
 * are checked through problem() and lowest(), and challenges through the reveal they add.
 * DiceTalk.parse is checked by the bid and reason it pulls from text. DiceTalk.turn is checked by
 * how it falls back after refused answers.
 */
package com.pelnono.games

import com.pelnono.stubs.AiServer
import com.pelnono.suite.LinkedPc
import com.pelnono.suite.Pairing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Random

@RunWith(RobolectricTestRunner::class)
class DiceRulesTest {
    // Ten dice: three 5s, two 1s; You (seat 0) to move.
    private fun game(onesWild: Boolean = false) = DiceGame("g", listOf(
        DicePlayer("You", "", listOf(5, 5, 1, 2, 3)), DicePlayer("Bot", "k", listOf(5, 6, 6, 1, 4))),
        onesWild = onesWild, started = true)

    @Test
    fun bidsMustRiseWithinTheTable() {
        // A legal bid passes the turn to seat 1.
        val g = game().bid(Bid(3, 5))
        assertEquals(1, g.turn)
        assertEquals("A face must be 1 to 6.", g.problem(Bid(4, 7)))
        assertEquals("A bid must be at least one die.", g.problem(Bid(0, 6)))
        assertEquals("There are only 10 dice on the table.", g.problem(Bid(11, 6)))
        // Bids rise by count, then by face. Three 4s is below three 5s, and three 6s is above.
        assertTrue(g.problem(Bid(3, 4))!!.startsWith("It must be higher than the current bid, three 5s:"))
        assertNull(g.problem(Bid(3, 6)))
        // With no bid the lowest is one 1, and after three 5s it is three 6s. After three 6s the
        // count rises and the face wraps, giving four 1s. Ten 6s on ten dice leaves no raise, so
        // the result is null.
        assertEquals(Bid(1, 1), game().lowest())
        assertEquals(Bid(3, 6), g.lowest())
        assertEquals(Bid(4, 1), g.bid(Bid(3, 6)).lowest())
        assertNull(game().bid(Bid(10, 6)).lowest())
    }

    @Test
    fun challengeCostsTheWrongSideADie() {
        // Three 5s hold, so the challenger loses a die and opens the next round.
        val held = game().bid(Bid(3, 5)).challenge(random = Random(1))
        // Seat 1 challenged seat 0, and three 5s were counted: two of You's and one of Bot's. Seat
        // 1 lost.
        val r = held.reveals.single()
        assertEquals(listOf(1, 0, 3, 1), listOf(r.challenger, r.bidder, r.counted, r.loser))
        // Bot goes from five dice to four. Round 2 starts on turn 1 with no current bid.
        assertEquals(listOf(5, 4), held.players.map { it.dice.size })
        assertEquals(2 to 1, held.round to held.turn)
        assertNull(held.current)
        // The line shows the bid with the face's die symbol.
        assertEquals("Bot challenged You's bid of 3×⚄. There were 3. Bot loses a die.", revealLine(held, r))
        // Four 5s fail, unless ones are wild; a bid on ones counts only ones.
        assertEquals(0, game().bid(Bid(4, 5)).challenge().reveals.single().loser)
        // With ones wild, the two 1s join the three 5s for five, so four 5s holds.
        assertEquals(1, game(onesWild = true).bid(Bid(4, 5)).challenge().reveals.single().loser)
        // Against a bid on ones only the two 1s count, so three 1s fails.
        assertEquals(0, game(onesWild = true).bid(Bid(3, 1)).challenge().reveals.single().loser)
    }

    @Test
    fun parseReadsNumberWordsFacesAndChallenges() {
        // Bold marks are stripped and the word Five is read. The text after ' - ' becomes the
        // reason.
        assertEquals(DiceAnswer(Bid(5, 4), "I hold three 4s"), DiceTalk.parse("**Five 4s** - I hold three 4s"))
        // Hyphenated number words and face words such as sixes are both read.
        assertEquals(Bid(21, 6), DiceTalk.parse("twenty-one sixes")?.bid)
        // A quantity in digits, as the prompt asks, is the bid, not a worded count in the reason.
        assertEquals(DiceAnswer(Bid(5, 4), "I hold three 4s"), DiceTalk.parse("5 4s - I hold three 4s"))
        // Challenge gives a null bid with the reason after the dash. Text with neither a bid nor a
        // challenge gives null.
        assertEquals(DiceAnswer(null, "too many"), DiceTalk.parse("Challenge — too many"))
        assertNull(DiceTalk.parse("I pass"))
    }

    @Test
    fun turnFallsBackAfterFourBadAnswers() {
        // The agent reaches the stub server through a linked computer named Desk.
        AiServer.start()
        val agent = Agent(LinkedPc("Desk", Pairing(AiServer.base, AiServer.key, "", "")), "claude/claude-sonnet", "Claude")
        AiServer.queued.clear()
        // Four refused answers in turn: no bid, a challenge with no bid standing, more dice than
        // the table holds, and no bid again.
        AiServer.queued += listOf("I pass", "challenge - liar", "eleven 5s", "I pass")
        val played = DiceTalk.turn(agent, game(), 1)
        // After the fourth refusal the lowest bid, one 1, is played. Tries are 4 and the flag is
        // set.
        assertEquals(DicePlay(Bid(1, 1), "No valid answer: played for it", 4, true), played)
        // The second message of the last request quotes the refused answer and gives the reason it
        // was refused.
        val asked = AiServer.asked.last().getJSONArray("messages").getJSONObject(1).getString("content")
        assertTrue(asked, asked.contains("(\"eleven 5s\") wasn't allowed: There are only 10 dice on the table."))
        // One bad answer, then the stand-in's own legal raise.
        AiServer.queued += "seven"
        // Three 6s is the lowest raise on three 5s. Tries are 1 and the flag is false.
        assertEquals(DicePlay(Bid(3, 6), "the smallest raise.", 1, false), DiceTalk.turn(agent, game().bid(Bid(3, 5)), 1))
    }
}
