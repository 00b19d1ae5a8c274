/*
 * Shows a launcher, per-game lists and single matches, switching among them by one string route
 * held in Compose state. Each list and match screen gets callbacks that only rewrite that route,
 * so every move between screens is a state change that recomposes this `when`. From a match, the
 * back callback returns to its game's list. The new-match callback creates a record through the
 * game's store and opens the id it returns.
 */
package com.pelnono.games

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.pelnono.suite.SelfUpdate

internal class GamesScreenContent(private val activity: GamesActivity) {
    @Composable
    operator fun invoke() {
        Box(Modifier.safeDrawingPadding()) {
            // null shows the launcher, "<game>" that game's list, "<game>:<id>" one match
            var path by remember { mutableStateOf<String?>(null) }
            // Copying the delegated state into a local `val` lets the compiler smart-cast it to
            // non-null after the `route != null` checks.
            val route = path
            // Branches are tried in order, so the exact game key is matched before its prefix.
            // "chessf:x" does not match "chess:" because the sixth character differs.
            when {
                route == "chess" -> ChessList(onBack = { path = null },
                    onSelect = { path = "chess:$it" },
                    onFriend = { path = "chessf:$it" })
                route != null && route.startsWith("chess:") -> ChessScreen(
                    route.removePrefix("chess:"),
                    { path = "chess" },
                    remember(activity) { { path = "chess:" + ChessGames.add(activity, "", "") } })
                route != null && route.startsWith("chessf:") -> FriendChessScreen(
                    route.removePrefix("chessf:"),
                    { path = "chess" })
                route == "words" -> WordsList(onBack = { path = null },
                    onSelect = { path = "words:$it" })
                route != null && route.startsWith("words:") -> WordsScreen(
                    route.removePrefix("words:"),
                    { path = "words" },
                    remember(activity) { { path = "words:" + WordsGames.add(activity) } })
                route == "poker" -> PokerList(onBack = { path = null },
                    onSelect = { path = "poker:$it" })
                route != null && route.startsWith("poker:") -> PokerScreen(
                    route.removePrefix("poker:"),
                    { path = "poker" },
                    remember(activity) { { path = "poker:" + PokerGames.add(activity) } })
                route == "dice" -> DiceList(onBack = { path = null },
                    onSelect = { path = "dice:$it" })
                route != null && route.startsWith("dice:") -> DiceScreen(
                    route.removePrefix("dice:"),
                    { path = "dice" },
                    remember(activity) { { path = "dice:" + DiceGames.add(activity) } })
                route == "questions" -> QuestionsList(onBack = { path = null },
                    onSelect = { path = "questions:$it" })
                route != null && route.startsWith("questions:") -> QuestionsScreen(
                    route.removePrefix("questions:"),
                    { path = "questions" },
                    remember(activity) { { path = "questions:" + QuestionsGames.add(activity) } })
                else -> Home(onSelect = { path = it })
            }
            // Sits outside the `when`, so it is composed alongside whichever screen the route
            // selects.
            SelfUpdate("games.json", "Ember Games")
        }
    }
}
