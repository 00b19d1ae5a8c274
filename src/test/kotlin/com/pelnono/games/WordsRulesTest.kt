package com.pelnono.games

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WordsRulesTest {
    @Before
    fun words() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        if (!Dict.ready) ctx.assets.open("enable.txt").use { Dict.load(it) }
    }

    // "H8" is column H, row 8.
    private fun sq(name: String) = (name.drop(1).toInt() - 1) * 15 + (name[0] - 'A')
    private fun lay(at: String, word: String, down: Boolean = false) =
        word.mapIndexed { i, c -> Placed(sq(at) + i * (if (down) 15 else 1), c, false) }
    private fun game(mine: String, theirs: String = "EDRSINO", bag: String = "") =
        WordsGame.start("w1", "k", "Agent").copy(mine = mine, theirs = theirs, bag = bag)
    private fun fails(g: WordsGame, tiles: List<Placed>) = g.check(tiles).exceptionOrNull()?.message

    @Test
    fun layingWords() {
        val g = game("CATSXYZ", bag = "QQQQQQQ")
        assertEquals("The first word must cover the centre star.", fails(g, lay("A1", "CAT")))
        assertEquals("The first word needs at least two letters.", fails(g, lay("H8", "C")))
        assertEquals("Tiles must go in one row or one column.", fails(g, listOf(Placed(sq("H8"), 'A', false), Placed(sq("I9"), 'T', false))))
        assertEquals("Tiles must be in one unbroken line.", fails(g, listOf(Placed(sq("H8"), 'A', false), Placed(sq("J8"), 'T', false))))
        assertEquals("TCA isn't in the word list.", fails(g, lay("G8", "TCA")))

        // CAT over the star (a double word square): (3 + 1 + 1) x 2.
        val first = g.check(lay("G8", "CAT")).getOrThrow()
        assertEquals(listOf("CAT") to 10, first.words to first.score)
        val g1 = g.played(first, "You")
        assertEquals(listOf("SXYZQQQ", "You: CAT (10)", "10"), listOf(g1.mine, g1.log.single(), g1.myScore.toString()))
        assertFalse(g1.myTurn)

        // The agent's turn: its words must join the board, and every cross-word must be a word.
        assertEquals("Your word must join the tiles already on the board.", fails(g1, lay("A1", "DO")))
        assertEquals("CATA isn't in the word list.", fails(g1, lay("J7", "TA", down = true)))
        // IS down makes CATS across; the star scores no more once it is covered.
        val second = g1.check(lay("J7", "IS", down = true)).getOrThrow()
        assertEquals(listOf("IS", "CATS") to 8, second.words to second.score)
        assertEquals("IS at J7 down", second.describe(g1.board))
        val g2 = g1.played(second, "Agent")
        assertEquals(listOf(10, 8), listOf(g2.myScore, g2.theirScore))
        assertTrue(g2.myTurn)
    }

    @Test
    fun premiumsAndTheBingo() {
        // RETAINS from B8: the T on D8 counts twice (double letter), the S on H8 doubles the word,
        // and all seven tiles at once add 50.
        val play = game("RETAINS").check(lay("B8", "RETAINS")).getOrThrow()
        assertEquals((1 + 1 + 2 + 1 + 1 + 1 + 1) * 2 + 50, play.score)
    }

    @Test
    fun swapAndPass() {
        val g = game("ABCDEFG", bag = "HIJKLMNOP")
        val s = g.passed("You", "AB")
        assertEquals("CDEFG", s.mine.take(5))
        assertEquals((g.mine + g.bag).toList().sorted(), (s.mine + s.bag).toList().sorted())
        assertEquals(listOf("You swapped 2 tiles", "1", "false"), listOf(s.log.last(), s.scoreless.toString(), s.myTurn.toString()))
        // With fewer than seven in the bag a swap is only a pass.
        val p = g.copy(bag = "HIJ").passed("You", "AB")
        assertEquals(listOf("ABCDEFG", "HIJ", "You passed"), listOf(p.mine, p.bag, p.log.last()))
    }

    @Test
    fun theEndAndTheRackPenalties() {
        // Six scoreless turns: each side loses what it holds.
        var g = game("QZ", theirs = "AE").copy(myScore = 30, theirScore = 20)
        repeat(5) { g = g.passed("x") }
        assertFalse(g.over)
        g = g.passed("x")
        assertEquals(listOf(true, 10, 18), listOf(g.over, g.myScore, g.theirScore))

        // Going out with the bag empty: the other side's tiles pass to the one who went out.
        val h = game("AT", theirs = "QZ")
        val out = h.played(h.check(lay("H8", "AT")).getOrThrow(), "You")
        assertEquals(listOf(true, 4 + 20, -20), listOf(out.over, out.myScore, out.theirScore))
    }
}
