package com.pelnono.games

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val TILE = Color(0xFFF1D9A7)

private fun tapSquare(g: WordsGame, pending: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, Placed>,
    firstState: androidx.compose.runtime.MutableState<Agent?>, thinking: androidx.compose.runtime.MutableState<Boolean>,
    pickedState: androidx.compose.runtime.MutableState<Int>, blankSqState: androidx.compose.runtime.MutableState<Int>,
    sq: Int) {
    // Taps are ignored while it is not our turn, while a first agent is set, after the game ends,
    // or while a move is being worked out.
    if (!g.myTurn || firstState.value != null || g.over || thinking.value) return
    // Tapping a square that already holds a pending tile takes it back, even when no rack tile is
    // picked.
    if (pending.containsKey(sq)) { pending.remove(sq); return }
    // Only an empty square ('.') takes a tile, and a rack tile must be picked; -1 means none is.
    if (g.board[sq] != '.' || pickedState.value < 0) return
    val letter = g.mine[pickedState.value]
    // A blank tile first needs its letter chosen for this square
    if (letter == '?') blankSqState.value = sq
    else { pending[sq] = Placed(sq, letter, false); pickedState.value = -1 }
}


// ---- pick which agent plays first and which plays along ----

private fun pickFirstAgent(g: WordsGame, firstState: androidx.compose.runtime.MutableState<Agent?>,
    pickingFirstState: androidx.compose.runtime.MutableState<Boolean>, ctx: android.content.Context,
    gameState: androidx.compose.runtime.MutableState<WordsGame?>, a: Agent) {
    firstState.value = a; pickingFirstState.value = false
    // The choice is saved at once with the game, so it is kept across restarts.
    keepGame(ctx, gameState, g.copy(firstKey = a.key, firstName = a.name))
}

private fun clearFirstAgent(g: WordsGame, firstState: androidx.compose.runtime.MutableState<Agent?>,
    pickingFirstState: androidx.compose.runtime.MutableState<Boolean>, ctx: android.content.Context,
    gameState: androidx.compose.runtime.MutableState<WordsGame?>) {
    firstState.value = null; pickingFirstState.value = false
    keepGame(ctx, gameState, g.copy(firstKey = "", firstName = ""))
}

private fun pickAgent(g: WordsGame, agentState: androidx.compose.runtime.MutableState<Agent>,
    pickingState: androidx.compose.runtime.MutableState<Boolean>, ctx: android.content.Context,
    gameState: androidx.compose.runtime.MutableState<WordsGame?>, a: Agent) {
    agentState.value = a; pickingState.value = false
    keepGame(ctx, gameState, g.copy(agentKey = a.key, agentName = a.name))
}

@Composable
private fun RackTile(t: Char, on: Boolean, size: Dp, onTap: () -> Unit) {
    Box(Modifier.size(size).clip(RoundedCornerShape(6.dp))
        .background(if (on) Color(0xFFFFB74D) else TILE).clickable(onClick = onTap),
        contentAlignment = Alignment.Center) {
        Text(if (t == '?') "" else t.toString(), color = Color(0xFF2B2118),
            fontSize = (size.value * 0.5f).sp, fontWeight = FontWeight.Bold)
        // Sizes follow the tile: a 40dp tile gets a 20sp letter and a 9.6sp value.
        if (t != '?') Text(Words.value(t).toString(), color = Color(0xFF2B2118),
            fontSize = (size.value * 0.24f).sp,
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 3.dp, bottom = 1.dp))
    }
}
