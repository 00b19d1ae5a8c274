/*
 * Drives GamesActivity under Robolectric through its Compose tree. The home screen must list five
 * game entries, each entry must open a screen that hides the list, and Back must bring the whole
 * list back. A second test starts the activity with Arabic qualifiers and reads the window's
 * layout direction.
 */
package com.pelnono.games

import android.view.View
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class GamesActivityTest {
    @get:Rule val rule = createAndroidComposeRule<GamesActivity>()

    @Test fun homeOpensEveryGamesListAndComesBack() {
        val games = listOf("Ember Games · Chess", "Words with Your Agent", "Ember Games · Poker", "Bluff Dice", "20 Questions")
        games.forEach { rule.onNodeWithText(it).assertExists() }
        for (game in games) {
            rule.onNodeWithText(game).performClick()
            // Any label other than the one clicked: its absence shows the home list was replaced
            // by the game screen.
            rule.onNodeWithText(games.first { it != game }).assertDoesNotExist()
            // Back is sent through the activity's dispatcher on the UI thread, where it must be
            // called.
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            games.forEach { rule.onNodeWithText(it).assertExists() }
        }
    }

    // The sandbox of WordsTest.InArabic, so the Arabic book stays out of the other tests' sandbox.
    @Test @Config(qualifiers = "ar", instrumentedPackages = ["words.ar"])
    fun inArabicTheWindowLaysOutRightToLeft() {
        assertEquals(View.LAYOUT_DIRECTION_RTL, rule.activity.window.decorView.layoutDirection)
    }
}
