/*
 * Draws the board between caller-supplied top and bottom content and turns taps into moves. A
 * first tap selects a piece of the side to move. A second tap on another square picks the legal
 * moves between the two squares: several open a promotion choice, and exactly one is posted in a
 * coroutine. Selection, sending, promotion and game state all live in MutableState holders that
 * the caller owns.
 */
package com.pelnono.games

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The board between the top and bottom bars; no square is highlighted (-1) while an older position is viewed.
@Composable
private fun BoardContent(
    shown: Position,
    last: Pair<Int, Int>?,
    sq: Dp,
    white: Boolean,
    viewState: MutableState<Int?>,
    myTurn: Boolean,
    sendingState: MutableState<Boolean>,
    selectedState: MutableState<Int>,
    pos: Position,
    promotingState: MutableState<List<Move>>,
    gameState: MutableState<FriendGame?>,
    scope: CoroutineScope,
    ctx: Context,
    id: String,
    problemState: MutableState<String?>,
    top: @Composable () -> Unit,
    bottom: @Composable () -> Unit,
) {
    top()
    Board(
        pos = shown,
        selected = if (viewState.value != null) -1 else selectedState.value,
        last = last,
        size = sq,
        modifier = Modifier.padding(8.dp),
        flipped = !white,
        onTap = { idx ->
            if (myTurn && !sendingState.value) {
                if (selectedState.value == -1) {
                    // Skips '.' squares; uppercase letters are white pieces, so a piece's case
                    // must match whiteToMove.
                    if (pos.board[idx] != '.' && pos.board[idx].isUpperCase() == pos.whiteToMove) selectedState.value = idx
                } else if (selectedState.value != idx) {
                    val ms = pos.legal().filter { it.from == selectedState.value && it.to == idx }
                    if (ms.size > 1) promotingState.value = ms
                    else if (ms.size == 1) scope.launch {
                        val now = gameState.value ?: return@launch
                        // A failed post, or a reply without a game object, leaves the previous
                        // game in place.
                        gameState.value = postMove(ctx, id, ms[0], now, pos.play(ms[0])).getOrNull()
                            ?.optJSONObject("game")?.let { Friends.parse(it) } ?: now
                        problemState.value = null
                    }
                    // Cleared at once, before the launched post finishes.
                    selectedState.value = -1
                } else selectedState.value = -1
            }
        },
    )
    bottom()
}
