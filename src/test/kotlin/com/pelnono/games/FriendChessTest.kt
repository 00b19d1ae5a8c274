/*
 * Plays chess between two accounts on one device. It switches the signed-in token on
 * PairingProvider and reopens the list for each player. The FriendsBridge stub holds the games and
 * records the requests it hears. Tests set bridge state directly, such as moves and status, to act
 * as the other phone, then wait for the screen to show the change. For Black, squares are tapped
 * on a flipped board.
 */
package com.pelnono.games

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pelnono.stubs.FriendsBridge
import com.pelnono.stubs.PairingProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FriendChessTest {
    @get:Rule val rule = createAndroidComposeRule<GamesActivity>()

    private val ann = "ann@example.com"
    private val ben = "ben@example.com"

    @Before fun accounts() {
        // Both stubs are set up before each test. Each token maps to an email and a display name.
        PairingProvider.install()
        FriendsBridge.start()
        FriendsBridge.accounts += mapOf("tok-ann" to (ann to "Ann"), "tok-ben" to (ben to "Ben"))
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits here run up to 10 seconds.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { shown(text) }
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /** Signs [token] in and opens the chess list afresh from Home (the other player's phone, as it were). */
    private fun chessListAs(token: String) {
        PairingProvider.account = token
        // Presses back until Home shows, so the list is rebuilt for the newly signed-in account.
        while (!shown("Words with Your Agent")) back()
        rule.onNodeWithText("Ember Games · Chess").performClick()
    }

    /** Taps a square of the board (its 64 squares are the clickable nodes without text), seen from White's side or Black's. */
    private fun tap(square: String, white: Boolean) {
        val s = sqOf(square)!!
        // Squares are the clickable nodes with no text or description, and their count of 64 is
        // asserted before indexing. White's view flips ranks and Black's flips files: with a1 as
        // 0, d7 is 51, which sits at cell 6*8+(7-3) = 52 for Black.
        rule.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
            and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription))
            .assertCountEquals(64)[if (white) (7 - s / 8) * 8 + s % 8 else s / 8 * 8 + 7 - s % 8].performClick()
    }

    /**
     * Seeds bridge game "1" with Ann as White and Ben as Black.
     */
    private fun game(moves: List<String>, status: String = "playing") = FriendsBridge.Game("1", ann, ben).also {
        it.moves += moves; it.status = status; FriendsBridge.games += it
    }

    @Test fun invitesAcceptsAndPlays() {
        chessListAs("tok-ann")
        rule.onNodeWithText("Play a friend").performClick()
        // The address is typed with spaces and capitals. The stored black player is the trimmed,
        // lowercase address.
        rule.onNode(hasSetTextAction()).performTextInput(" Ben@Example.com ")
        rule.onNodeWithText("Invite").performClick()
        waitFor("Waiting for Ben to join")
        val g = FriendsBridge.games.single()
        assertEquals(listOf(ann, ben, "invited"), listOf(g.white, g.black, g.status))

        chessListAs("tok-ben")
        waitFor("Ann invited you to chess")
        // Accepting sets the game to playing, with Ann, as White, to move.
        rule.onNodeWithText("Accept").performClick()
        waitFor("Ann's move.")
        assertEquals("playing", g.status)

        chessListAs("tok-ann")
        waitFor("Against Ben")
        rule.onNodeWithText("Against Ben").performClick()
        waitFor("Your move.")
        tap("e2", true); tap("e4", true)
        waitFor("Ben's move.")
        // The tap sends e2e4 to the bridge.
        assertEquals(listOf("e2e4"), g.moves)

        chessListAs("tok-ben")
        waitFor("Against Ann")
        rule.onNodeWithText("Against Ann").performClick()
        // Ben's view shows the move, and it is his turn.
        waitFor("1. e4")
        rule.onNodeWithText("Your move.").assertExists()
    }

    @Test fun aRefusedMoveRollsBackAndAResignationReachesBoth() {
        val g = game(listOf("e2e4"))
        chessListAs("tok-ben")
        waitFor("Against Ann")
        rule.onNodeWithText("Against Ann").performClick()
        waitFor("1. e4")
        // Ben's other phone answers first: this screen's move comes too late and is taken back.
        g.moves += "e7e5"
        // This d7d5 is tapped from Black's side. The screen reports that the game has moved on and
        // drops d5, and the bridge keeps only two moves.
        tap("d7", false); tap("d5", false)
        waitFor("the game has moved on")
        rule.onNodeWithText("d5", substring = true).assertDoesNotExist()
        assertEquals(listOf("e2e4", "e7e5"), g.moves)
        // The next poll brings the other phone's move.
        rule.mainClock.advanceTimeBy(2_100)
        waitFor("1… e5")

        rule.onNodeWithText("Resign").performClick()
        rule.onNodeWithText("Resign the game?").assertExists()
        // The dialog's Resign button is the last node with that text.
        rule.onAllNodesWithText("Resign").onLast().performClick()
        waitFor("Black resigned. White wins")
        chessListAs("tok-ann")
        // Ann's list shows the same result and offers removal.
        waitFor("Black resigned. White wins")
        rule.onNodeWithText("Remove game").assertExists()
    }

    @Test fun aDeclinedInviteIsRemoved() {
        game(emptyList(), "invited")
        chessListAs("tok-ben")
        waitFor("Ann invited you to chess")
        // Declining marks the game Declined. Remove game takes it off Ben's list, while Ann still
        // sees Declined.
        rule.onNodeWithText("Decline").performClick()
        waitFor("Declined")
        rule.onNodeWithText("Remove game").performClick()
        rule.waitUntil(10_000) { !shown("Against Ann") }
        chessListAs("tok-ann")
        waitFor("Declined")
    }

    @Test fun withoutAnAccountEveryCallSaysSo() {
        fun invite(token: String) {
            chessListAs(token)
            rule.onNodeWithText("Play a friend").performClick()
            rule.onNode(hasSetTextAction()).performTextInput(ben)
            rule.onNodeWithText("Invite").performClick()
            waitFor("Sign in to your Ember account in Ember to play with a friend.")
            rule.onNodeWithText("Cancel").performClick()
        }
        // With no token the sign-in message shows and the bridge hears no request.
        invite("")
        assertEquals(emptyList<String>(), FriendsBridge.heard)
        // A token the bridge doesn't know is asked once, and refused the same way.
        invite("tok-old")
        assertEquals(1, FriendsBridge.heard.count { it == "POST /games/invite" })
    }
}
