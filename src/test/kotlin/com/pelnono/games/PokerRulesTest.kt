package com.pelnono.games

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PokerRulesTest {
    private fun table(vararg chips: Int, small: Int = 10, big: Int = 20) =
        PokerTable(chips.mapIndexed { k, c -> Seat("P$k", "k$k", c) }, small, big)

    /** The named cards first (hole cards from the small blind round by round, then the board), then the rest. */
    private fun order(s: String) = Card.list(s).let { it + Card.deck().filter { c -> c !in it } }

    @Test fun blindsHeadsUpAndThreeHanded() {
        val two = table(1000, 1000).apply { startHand() }
        // Heads-up the dealer posts the small blind and acts first before the flop, last after it.
        assertEquals(0, two.dealer)
        assertEquals(listOf(10, 20), two.seats.map { it.bet })
        assertEquals(0, two.toAct)
        two.act(0, Act.Call); two.act(1, Act.Check)
        assertEquals(1, two.street)
        assertEquals(1, two.toAct)

        val three = table(1000, 1000, 1000).apply { startHand() }
        assertEquals(listOf(0, 10, 20), three.seats.map { it.bet })
        assertEquals(0, three.toAct)
        three.act(0, Act.Fold); three.act(1, Act.Fold)
        // The button moves on: seat 1 deals, 2 and 0 post.
        three.startHand()
        assertEquals(1, three.dealer)
        assertEquals(listOf(20, 0, 10), three.seats.map { it.bet })
    }

    @Test fun minimumRaiseAndShortAllInDoesNotReopen() {
        val t = table(1000, 90, 1000).apply { startHand() }
        assertEquals("The smallest raise is to 40.", t.problem(0, Act.To(30)))
        assertNull(t.act(0, Act.To(60)))
        // Raised by 40, so the next raise is to at least 100.
        assertEquals(100, t.legal(2).minTo)
        // Seat 1 goes all-in to 90, a raise of 30: short of a full raise.
        assertNull(t.act(1, Act.AllIn))
        assertTrue(t.seats[1].allIn)
        // The big blind has not acted yet and may still raise, by the last full raise.
        assertEquals(130, t.legal(2).minTo)
        assertTrue(t.legal(2).canRaise)
        assertNull(t.act(2, Act.Call))
        // Seat 0 had acted: it must call the 30 or fold, but may not raise again.
        assertFalse(t.legal(0).canRaise)
        assertNotNull(t.act(0, Act.To(200)))
        assertNull(t.act(0, Act.Call))
        assertEquals(1, t.street)
    }

    @Test fun sidePotsAndTheUncalledBetReturned() {
        // Seat 0 deals and shoves 500; seat 1 calls all-in for 100, seat 2 for 300.
        val t = table(500, 100, 300)
        t.startHand(order("As Ks Qs Ah Kh Qh 2c 7d 9s 3h 4c"))
        t.act(0, Act.AllIn); t.act(1, Act.AllIn); t.act(2, Act.AllIn)
        assertTrue(t.handOver)
        assertTrue(t.log.any { it.what == "back" && it.seat == 0 && it.amount == 200 })
        // Aces take the main pot of 300, kings the side pot of 400, and the 200 nobody called went back.
        assertEquals(listOf(200, 300, 400), t.seats.map { it.chips })
        assertEquals(0, t.pot)
        assertEquals(listOf(300 to listOf(0, 1, 2), 400 to listOf(0, 2)),
            sidePots(listOf(300, 100, 300), listOf(true, true, true)))
    }

    @Test fun splitPotOddChipGoesLeftOfTheButton() {
        val t = table(1000, 1000, 1000, small = 5, big = 10)
        t.startHand(order("2c 3c 4c 2d 3d 4d Ts Jh Qd Kc Ah"))
        t.act(0, Act.Call); t.act(1, Act.Fold)
        while (!t.handOver) t.act(t.toAct, Act.Check)
        // 25 chips, both play the board's straight: seat 2 sits nearer the button's left.
        assertEquals(listOf(1002, 995, 1003), t.seats.map { it.chips })
        assertEquals(listOf(13, 12), t.log.filter { it.what == "win" }.map { it.amount })
    }

    @Test fun pokerParseForms() {
        assertEquals(Said("raise", 1200, false, "they look weak"), pokerParse("**Raise to 1,200** - they look weak"))
        assertEquals(Said("raise", 40, true, "pressure"), pokerParse("I raise by 40: pressure"))
        assertEquals(Said("call", null, false, "the odds are good"), pokerParse("Call\nthe odds are good"))
        assertEquals("allin", pokerParse("All-in!")?.word)
        assertEquals("allin", pokerParse("shove")?.word)
        assertEquals("check", pokerParse("checks")?.word)
        assertNull(pokerParse("I am not sure."))
        val t = table(1000, 1000).apply { startHand() }
        assertEquals(Act.To(60) to null, t.read(0, Said("raise", 40, true, "")))
        assertEquals(Act.To(40) to null, t.read(0, Said("raise", 40, false, "")))
        assertEquals(null to "Say how much: raise to N.", t.read(0, Said("bet", null, false, "")))
    }

    @Test fun anAgentsWrongTriesCountAndThenItFolds() {
        val t = table(1000, 1000).apply { startHand() }
        val answers = ArrayDeque(listOf("dance", "check", "call - fine"))
        assertEquals(AiTurn(Act.Call, "fine", 2), askAgent(t, 0, 3) { _, _, _ -> answers.removeFirst() })
        val none = askAgent(t, 0, 3) { _, _, _ -> "check" }
        assertEquals(AiTurn(null, "", 3), none)
        t.forceFold(0)
        assertEquals("forcedfold", t.log[t.log.size - 3].what)
        // The big blind's uncalled 10 comes back, then it wins the 20 in the pot.
        assertEquals(listOf(990, 1010), t.seats.map { it.chips })
    }
}
