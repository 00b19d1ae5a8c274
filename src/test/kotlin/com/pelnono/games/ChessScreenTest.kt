package com.pelnono.games

import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelnono.stubs.AiServer
import com.pelnono.stubs.Ember
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import javax.imageio.ImageIO

/**
 * Drives the chess screen through GamesActivity against a stub AI server. It covers starting a
 * game against an agent, choosing a promotion, and a finished game with its two shares. Games are
 * set up directly in ChessGames storage, then opened from the list. The board is tapped by finding
 * its 64 same-sized clickable squares. After each step the stored game is read back for moves,
 * notes and counts of wrong tries, so screen and storage are checked together. Native graphics
 * lets the replay GIF be drawn so its pixels can be read.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp") // whole pixels for the board's squares
class ChessScreenTest {
    @get:Rule val rule = createAndroidComposeRule<GamesActivity>()
    private val ctx get() = rule.activity

    @Before fun link() = Ember.link()

    /**
     * shown matches substrings. waitFor polls it for up to 20 seconds, because agent replies
     * arrive some time after a tap.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(20_000) { shown(text) }
    /**
     * The first game in ChessGames.all is taken as the one in play.
     */
    private fun stored() = ChessGames.all(ctx).first()
    private fun back() = rule.runOnUiThread { ctx.onBackPressedDispatcher.onBackPressed() }

    /** Taps a square of the board, White at the bottom. */
    private fun tap(square: String) {
        // The squares are the one group of exactly 64 equal-sized clickable nodes, so other
        // buttons are skipped. first throws if no such group exists.
        val cells = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().groupBy { it.size }.values.first { it.size == 64 }
        val s = sqOf(square)!!
        // Cells run from the top left, so the rank is flipped. With a1 as square 0, e2 is 12 and
        // becomes cell (7-1)*8+4 = 52.
        rule.onNode(SemanticsMatcher(square) { it.id == cells[(7 - s / 8) * 8 + s % 8].id }).performClick()
    }

    /** Opens, from the chess list, a saved game of you against Claude with these moves. */
    private fun open(vararg moves: String) {
        val claude = Agents.load(ctx).first.first { it.name == "Claude" }.agents[0]
        // The game is stored under the agent's key and given its moves by copy and save. The list
        // is opened afterwards, so the screen loads the game from storage.
        val id = ChessGames.add(ctx, claude.key, claude.name)
        ChessGames.save(ctx, ChessGames.get(ctx, id)!!.copy(moves = moves.toList()))
        rule.onNodeWithText("Ember Games · Chess").performClick()
        rule.onNodeWithText("You vs Claude Sonnet 5").performClick()
    }

    @Test fun youPlayTheAgentAnswersWithItsReasonAndAllComesBack() {
        rule.onNodeWithText("Ember Games · Chess").performClick()
        rule.onNodeWithText("New game").performClick()
        waitFor("CLAUDE")
        rule.onNodeWithText("CLAUDE").performClick()
        rule.onNodeWithText("Claude Sonnet 5").performClick()
        // A failing agent is said plainly and asked again.
        AiServer.failWith = 500
        tap("e2"); tap("e4")
        waitFor("The server is not feeling well.")
        AiServer.failWith = null
        // This reply names no legal move. Black therefore plays a7a6, noted as the first of its 20
        // moves, and one wrong try is counted.
        AiServer.queued += "I would castle."
        rule.onNodeWithText("Retry").performClick()
        waitFor("first of my 20 moves")
        rule.onNodeWithText("Tried an illegal move (1)").assertExists()
        val g = stored()
        assertEquals(listOf("e2e4", "a7a6"), g.moves)
        assertEquals(listOf("", "first of my 20 moves"), g.notes)
        // White made no wrong tries and Black made one.
        assertEquals(listOf(2, 0, 1), listOf(g.ms.size, g.wrongW, g.wrongB))
        // The stored key ends with the agent id after its '|'.
        assertEquals("claude/claude-sonnet", g.agentKey.substringAfter('|'))
        waitFor("Your move.")

        // Back on the list, the game's status line reopens it. Black's move, its note and White's
        // move are redrawn from storage.
        back()
        rule.onNodeWithText("You vs Claude Sonnet 5").assertExists()
        rule.onNodeWithText("Your move.").performClick()
        waitFor("1… a6  ·  Claude Sonnet 5")
        rule.onNodeWithText("first of my 20 moves").assertExists()
        rule.onNodeWithText("1. e4  ·  You").assertExists()
    }

    @Test fun youPromoteToThePieceYouChoose() {
        // White's h-pawn reaches g7 while g8 stands empty, so g7g8 is a promotion.
        open("h2h4", "g7g5", "h4g5", "h7h6", "g5h6", "f8g7", "h6g7", "g8f6")
        waitFor("Your move.")
        tap("g7"); tap("g8")
        rule.onNodeWithText("Promote to").assertExists()
        // The four promotion pieces are the clickable nodes inside the dialog. The second one is
        // the rook, which is stored as g7g8r.
        val choices = rule.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))
        choices.assertCountEquals(4)
        choices[1].performClick()
        // Ten stored moves mean the agent answered the promotion too. Index 8 holds White's fifth
        // move.
        rule.waitUntil(20_000) { stored().moves.size == 10 }
        assertEquals("g7g8r", stored().moves[8])
    }

    @Test fun aMateEndsTheGameAndSharesItsPgnAndReplay() {
        // Fool's mate is loaded, so the game opens already ended.
        open("f2f3", "e7e5", "g2g4", "d8h4")
        waitFor("Checkmate. Black wins")
        rule.onNodeWithContentDescription("Share the game").performClick()
        // Sharing starts a chooser. The PGN text lives in the Intent inside its EXTRA_INTENT and
        // ends with the players, the result and the movetext.
        val sent = shadowOf(ctx).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(
            "[White \"You\"]\n[Black \"Claude Sonnet 5\"]\n[Result \"0-1\"]\n\n1. f3 e5 2. g4 Qh4# 0-1\n"))

        rule.onNodeWithContentDescription("Share the replay").performClick()
        val gif = ImageIO.getImageReadersByFormatName("gif").next()
        // The replay is the single file written under cache/share.
        gif.input = ImageIO.createImageInputStream(File(ctx.cacheDir, "share").listFiles()!!.single())
        // Five frames: the starting position, then one after each of the four moves.
        assertEquals(5, gif.getNumImages(true))
        // a1 is a dark square; d8 and h4 are the last move's.
        val last = gif.read(4)
        // Alpha is masked off before comparing. Both highlight samples share one colour.
        assertEquals(listOf(0xB58863, 0xCDD26A, 0xCDD26A),
            listOf(last.getRGB(2, 340), last.getRGB(134, 32), last.getRGB(310, 208)).map { it and 0xFFFFFF })
    }
}
