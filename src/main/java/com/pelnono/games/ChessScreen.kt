package com.pelnono.games

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Gif
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnono.suite.plainly
import com.pelnono.suite.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The games against agents, newest first, then the friend games and "Play a friend". */
@Composable
fun ChessList(onBack: () -> Unit, onSelect: (String) -> Unit, onFriend: (String) -> Unit) {
    BackHandler(onBack = onBack)
    val ctx = LocalContext.current
    var games by remember { mutableStateOf(ChessGames.all(ctx)) }
    var removing by remember { mutableStateOf<ChessGame?>(null) }
    var inviting by remember { mutableStateOf(false) }
    removing?.let { g ->
        AlertDialog(onDismissRequest = { removing = null }, title = { Text(tr("Delete this game?")) },
            confirmButton = { TextButton(onClick = { ChessGames.remove(ctx, g.id); games = ChessGames.all(ctx); removing = null }) { Text(tr("Delete")) } },
            dismissButton = { TextButton(onClick = { removing = null }) { Text(tr("Cancel")) } })
    }
    // A game made by an invite opens at once.
    if (inviting) InviteFriend(onClose = { inviting = false }, onStarted = { inviting = false; onFriend(it) })
    Column(Modifier.fillMaxSize()) {
        ChessBar(onBack) { TextButton(onClick = { onSelect(ChessGames.add(ctx, "", "")) }) { Text(tr("New game")) } }
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
            if (games.isEmpty()) Text(tr("No games yet. Tap New game to play one of your agents."),
                Modifier.padding(8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            for (g in games) {
                val pos = positionAt(g.moves, g.moves.size)!!
                val white = g.whiteName.ifBlank { tr("You") }
                val state = pos.result()?.let { tr(it) } ?: when {
                    g.agentKey.isBlank() -> tr("Pick an agent")
                    pos.whiteToMove && g.whiteKey.isBlank() -> tr("Your move.")
                    else -> String.format(tr("%s's move."), if (pos.whiteToMove) white else g.agentName)
                }
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(14.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant).clickable { onSelect(g.id) }.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.padding(end = 12.dp)) { PieceImage('N', Modifier.size(30.dp)) }
                    Column(Modifier.weight(1f)) {
                        Text(String.format(tr("%s vs %s"), white, g.agentName.ifBlank { tr("no one yet") }), fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(state, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    TextButton(onClick = { removing = g }) {
                        Icon(Icons.Outlined.Delete, tr("Delete"), Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error)
                    }
                }
            }
            FriendGamesList(onFriend)
            OutlinedButton(onClick = { inviting = true }, Modifier.fillMaxWidth().padding(vertical = 8.dp)) { Text(tr("Play a friend")) }
        }
    }
}

/** SAN of each move from the start; moves that don't parse are dropped. */
private fun sans(moves: List<String>): List<String> {
    var p = Position.start()
    return moves.mapNotNull { u -> p.parse(u)?.let { m -> p.san(m).also { p = p.play(m) } } }
}

/**
 * A game against an agent, or of two agents: Black is the agent (agentKey), White is you or
 * another agent (whiteKey). Each move is saved with its reason, its time and the wrong tries
 * before it; an agent moves whenever it is its turn and nothing failed.
 */
@Composable
fun ChessScreen(id: String, onBack: () -> Unit, onNew: () -> Unit) {
    BackHandler(onBack = onBack)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val game = remember(id) { mutableStateOf(ChessGames.get(ctx, id)) }
    val g = game.value
    if (g == null) { LaunchedEffect(id) { onBack() }; return }

    val kinds = remember { mutableStateOf<List<Kind>>(emptyList()) }
    val agentError = remember { mutableStateOf("") }
    val ready = remember { mutableStateOf(false) }
    val thinking = remember(id) { mutableStateOf(false) }
    // A non-blank problem stops the agents until Retry clears it.
    val problem = remember(id) { mutableStateOf("") }
    // The side whose player is being chosen (true White, false Black); a new game asks for Black.
    val picking = remember(id) { mutableStateOf(if (g.agentKey.isBlank()) false else null) }
    val selected = remember(id) { mutableStateOf(-1) }
    val promoting = remember(id) { mutableStateOf<List<Move>?>(null) }
    // null = the live position; otherwise the ply being reviewed.
    val view = remember(id) { mutableStateOf<Int?>(null) }
    val turnStart = remember(id) { mutableLongStateOf(System.currentTimeMillis()) }

    val position = remember(g.moves) { positionAt(g.moves, g.moves.size)!! }
    val result = position.result()
    val yourMove = result == null && position.whiteToMove && g.whiteKey.isBlank()
    val whiteName = g.whiteName.ifBlank { tr("You") }
    val moves = remember(g.moves) { sans(g.moves) }
    fun agent(key: String) = kinds.value.flatMap { it.agents }.firstOrNull { it.key == key }
    fun icon(key: String) = kinds.value.firstOrNull { k -> k.agents.any { it.key == key } }?.icon

    fun keep(n: ChessGame) { game.value = n; ChessGames.save(ctx, n) }
    // One move with its reason, time and wrong tries, charged to the side that made it.
    fun play(now: ChessGame, pos: Position, m: Move, why: String, ms: Long, wrong: Int = 0) = keep(now.copy(
        moves = now.moves + m.uci(), notes = now.notes + why, ms = now.ms + ms,
        wrongW = now.wrongW + if (pos.whiteToMove) wrong else 0, wrongB = now.wrongB + if (pos.whiteToMove) 0 else wrong))
    fun choose(white: Boolean, a: Agent?) {
        val now = game.value ?: return
        keep(if (white) now.copy(whiteKey = a?.key ?: "", whiteName = a?.name ?: "")
             else now.copy(agentKey = a?.key ?: "", agentName = a?.name ?: ""))
        problem.value = ""; picking.value = null
    }

    LaunchedEffect(id) {
        val (found, error) = withContext(Dispatchers.IO) { loadAgents(ctx) }
        kinds.value = found
        agentError.value = error
        ready.value = true
    }
    LaunchedEffect(id, g.moves.size) { turnStart.longValue = System.currentTimeMillis(); view.value = null }

    // The agent of the side to move plays, off the main thread.
    LaunchedEffect(g.moves.size, g.whiteKey, g.agentKey, problem.value, ready.value, thinking.value) {
        val now = game.value ?: return@LaunchedEffect
        val pos = positionAt(now.moves, now.moves.size)!!
        val key = if (pos.whiteToMove) now.whiteKey else now.agentKey
        if (!ready.value || thinking.value || problem.value.isNotBlank() || key.isBlank() || pos.result() != null) return@LaunchedEffect
        val a = agent(key) ?: run {
            problem.value = String.format(tr("%s isn't available: is its computer on and linked in Ember?"),
                if (pos.whiteToMove) now.whiteName else now.agentName)
            return@LaunchedEffect
        }
        thinking.value = true
        scope.launch {
            // Two agents playing each other are paced so their game can be followed.
            if (now.whiteKey.isNotBlank()) delay(700L)
            val started = System.currentTimeMillis()
            val played = withContext(Dispatchers.IO) { runCatching { Agents.move(a, pos, sans(now.moves)) } }
            thinking.value = false
            // The game changed meanwhile (another player was chosen): this answer is stale.
            if (game.value != now) return@launch
            played.onSuccess { p -> play(now, pos, p.move, p.why, System.currentTimeMillis() - started, p.wrong) }
                .onFailure { problem.value = plainly(it, a.pc.name) }
        }
    }

    fun tap(square: Int) {
        // Tapping while reviewing the history only returns to the live position.
        if (view.value != null) { view.value = null; return }
        if (!yourMove) return
        if (selected.value >= 0) {
            val moving = position.legal().filter { it.from == selected.value && it.to == square }
            if (moving.isNotEmpty()) {
                if (moving.size > 1) promoting.value = moving
                else play(g, position, moving[0], "", System.currentTimeMillis() - turnStart.longValue)
                selected.value = -1
                return
            }
        }
        selected.value = if (position.board[square].isUpperCase()) square else -1
    }

    promoting.value?.let { choices ->
        AlertDialog(
            onDismissRequest = { promoting.value = null }, confirmButton = {},
            title = { Text(tr("Promote to")) },
            text = {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    choices.forEach { m ->
                        PieceImage(m.promo ?: 'Q', Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).clickable {
                            promoting.value = null
                            play(g, position, m, "", System.currentTimeMillis() - turnStart.longValue)
                        })
                    }
                }
            },
        )
    }
    // White may be you; Black is always an agent.
    when (picking.value) {
        true -> AgentSheet(kinds.value, agentError.value, agent(g.whiteKey), { choose(true, it) },
            { picking.value = null }, tr("White")) { choose(true, null) }
        false -> AgentSheet(kinds.value, agentError.value, agent(g.agentKey), { choose(false, it) }, { picking.value = null })
        null -> {}
    }

    Column(Modifier.fillMaxSize()) {
        ChessBar(onBack) {
            ChessIconButton(Icons.Filled.Share, tr("Share the game"), moves.isNotEmpty()) {
                ChessShare.sharePgn(ctx, whiteName, g.agentName, moves, result)
            }
            ChessIconButton(Icons.Filled.Gif, tr("Share the replay"), moves.isNotEmpty()) {
                ChessShare.shareGif(ctx, whiteName, g.agentName, g.moves)
            }
            TextButton(onClick = onNew) { Text(tr("New game")) }
        }

        val mover = if (position.whiteToMove) whiteName else g.agentName
        val check = if (position.inCheck()) "${tr("Check.")} " else ""
        val status = when {
            result != null -> tr(result)
            problem.value.isNotBlank() -> problem.value
            thinking.value -> String.format(tr("%s is thinking…"), mover)
            yourMove -> check + tr("Your move.")
            mover.isBlank() -> tr("Pick an agent")
            else -> check + String.format(tr("%s's move."), mover)
        }
        // While reviewing the history the board shows the position at that ply.
        val shown = positionAt(g.moves, view.value) ?: position
        val last = (view.value?.let { g.moves.take(it) } ?: g.moves).lastOrNull()
            ?.let { (sqOf(it.take(2)) ?: -1) to (sqOf(it.substring(2, 4)) ?: -1) }
        // Thinking time of White (0) or Black (1): the sum of that side's plies.
        fun think(side: Int) = g.ms.filterIndexed { i, _ -> i % 2 == side }.sum()

        // Landscape puts the side panel beside the board; portrait stacks them.
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            val wideLayout = maxWidth > maxHeight
            val boardSize = if (wideLayout) (minOf(maxHeight - 96.dp, maxWidth * 0.62f) - 16.dp)
            else (minOf(maxWidth, maxHeight * 0.62f) - 16.dp)
            val board: @Composable () -> Unit = {
                PlayerBar('k', g.agentName.ifBlank { tr("Pick an agent") }, icon(g.agentKey), taken(shown, false),
                    think(1), g.wrongB, result == null && !position.whiteToMove) { picking.value = false }
                Board(shown, if (view.value != null) -1 else selected.value, last, boardSize, Modifier.padding(8.dp)) { tap(it) }
                PlayerBar('K', whiteName, icon(g.whiteKey), taken(shown, true),
                    think(0), g.wrongW, result == null && position.whiteToMove) { picking.value = true }
            }
            val side: @Composable ColumnScope.() -> Unit = {
                Text(status, Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp).chessCard().padding(10.dp),
                    color = if (problem.value.isNotBlank()) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp, textAlign = TextAlign.Center)
                // The failed agent is asked again.
                if (problem.value.isNotBlank()) TextButton(onClick = { problem.value = "" },
                    Modifier.align(Alignment.CenterHorizontally)) { Text(tr("Retry")) }
                Row(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 8.dp, vertical = 4.dp)) {
                    // The moves in SAN, newest first, each with who made it and why.
                    Column(Modifier.weight(1f).fillMaxHeight().chessCard().verticalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp, vertical = 6.dp)) {
                        for (i in moves.indices.reversed()) {
                            Text((if (i % 2 == 0) "${i / 2 + 1}. " else "${i / 2 + 1}… ") + moves[i] + "  ·  " +
                                (if (i % 2 == 0) whiteName else g.agentName), Modifier.padding(top = 3.dp), fontSize = 14.sp)
                            g.notes.getOrNull(i)?.takeIf { it.isNotBlank() }?.let {
                                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                            }
                        }
                    }
                    Spacer(Modifier.width(8.dp))
                    MoveNav(g.moves.size, view.value) { view.value = it }
                }
            }
            if (wideLayout) Row(Modifier.fillMaxSize()) {
                Column(Modifier.width(boardSize + 16.dp)) { board() }
                Column(Modifier.weight(1f).fillMaxHeight(), content = side)
            } else Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                board()
                side()
            }
        }
    }
}
