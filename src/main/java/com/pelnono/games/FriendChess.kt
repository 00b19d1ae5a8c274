/*
 * Three Compose screens for playing chess against a friend by correspondence. InviteFriend
 * collects an email address and hands the request to runInviteFriend. FriendGamesList polls the
 * game list every 15 seconds and rebuilds each game's position from its UCI move list to decide
 * whose turn it is. FriendChessScreen polls a single game every two seconds, draws the board, and
 * sends the player's moves optimistically. A shared `sending` flag blocks further taps while a
 * move is in flight and stops a poll from overwriting the optimistic game.
 */
package com.pelnono.games

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.pelnono.suite.tr

/** Dialog that invites a friend to a chess game by email. */
@Composable
fun InviteFriend(onClose: () -> Unit, onStarted: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // `problem` holds the error text shown under the field; an empty string means no error.
    val email = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf("") }
    // Keeps the Invite button disabled while a request is pending. The state object itself goes to
    // runInviteFriend so the coroutine can update it there.
    val sending = remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(tr("Play a friend")) },
        text = {
            Column {
                // Every edit also clears `problem`, so a stale error disappears as soon as the
                // user types.
                OutlinedTextField(
                    value = email.value, onValueChange = { email.value = it; problem.value = "" },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text(tr("Their email address")) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
                // The error line only takes space when there is something to show.
                if (problem.value.isNotBlank()) Text(
                    problem.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = email.value.isNotBlank() && !sending.value,
                onClick = {
                    sending.value = true
                    scope.launch { runInviteFriend(ctx, email, sending, onStarted, problem) }
                },
            ) { Text(tr("Invite")) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(tr("Cancel")) } },
    )
}

/** Lists the friend games: invites, games in progress and finished ones. */
@Composable
fun FriendGamesList(onFriend: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val me = remember { mutableStateOf("") }
    // Until the first load succeeds this list is empty and no rows are drawn.
    val list = remember { mutableStateOf<List<FriendGame>>(emptyList()) }

    suspend fun load() {
        // Both calls run inside one runCatching, so if either throws, `loaded` is null and neither
        // state is touched. A failed poll leaves the last good list on screen.
        val loaded = withContext(Dispatchers.IO) { runCatching { Friends.me(ctx) to Friends.list(ctx) }.getOrNull() }
        if (loaded != null) {
            me.value = loaded.first
            list.value = loaded.second
        }
    }
    // Keyed on Unit, so it starts once and is cancelled when the list leaves composition, which
    // ends the otherwise endless loop.
    LaunchedEffect(Unit) {
        while (true) {
            load()
            delay(15_000)   // poll for new invites and moves
        }
    }
    list.value.forEach { game ->
        val played = game.moves.fold(Position.start()) { p, u -> p.parse(u)?.let { p.play(it) } ?: p }
        val friend = game.friend(me.value)
        // Only an invited player on the black side sees the Accept and Decline choice; the inviter
        // sees the waiting label instead.
        val asked = game.status == "invited" && game.black == me.value
        val myTurn = game.status == "playing" && played.whiteToMove == (game.white == me.value)
        // The order matters. A finished game with a result is labelled with the result before the
        // turn checks, so it never reads "Your move."
        val label = when {
            asked -> String.format(tr("%s invited you to chess"), friend)
            game.status == "invited" -> String.format(tr("Waiting for %s to join"), friend)
            game.status == "declined" -> tr("Declined")
            game.result.isNotBlank() -> tr(game.result)
            myTurn      -> tr("Your move.")
            else        -> String.format(tr("%s's move."), friend)
        }
        // Invites to you and declined games aren't opened by tapping the row.
        val open = !asked && game.status != "declined"
        // Tapping the row only works when `open` is true, so invites to you must go through the
        // buttons.
        Row(
            Modifier.fillMaxWidth().padding(vertical = 4.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable(enabled = open) { onFriend(game.id) }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("♞", fontSize = 26.sp, modifier = Modifier.padding(end = 12.dp))
            Column(Modifier.weight(1f)) {
                Text(String.format(tr("Against %s"), friend), fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(label, fontSize = 13.sp,
                    color = if (myTurn || asked) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant)
            }
            when {
                // An invite to you: decline or accept (accepting opens the game).
                asked -> {
                    TextButton(onClick = {
                        scope.launch {
                            // Failures are swallowed; load() still runs, so the row ends up
                            // showing whatever the server now reports.
                            withContext(Dispatchers.IO) { runCatching { Friends.decline(ctx, game.id) } }
                            load()
                        }
                    }) {
                        Text(tr("Decline"), color = MaterialTheme.colorScheme.error)
                    }
                    Button(
                        onClick = {
                            scope.launch {
                                // The list is refreshed first, and the game is only opened if the
                                // accept call did not throw.
                                val accepted = withContext(Dispatchers.IO) { runCatching { Friends.accept(ctx, game.id) } }.isSuccess
                                load()
                                if (accepted) onFriend(game.id)
                            }
                        },
                    ) { Text(tr("Accept")) }
                }
                // Anything not in play can be removed from the list.
                game.status != "playing" -> {
                    TextButton(onClick = {
                        scope.launch {
                            // Like decline, a failed removal is ignored and the next load simply
                            // shows the row again.
                            withContext(Dispatchers.IO) { runCatching { Friends.remove(ctx, game.id) } }
                            load()
                        }
                    }) {
                        Text(tr("Remove game"), color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
}

/**
 * Plays one friend game, identified by id, and keeps it in sync by polling.
 */
@Composable
fun FriendChessScreen(id: String, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every piece of state is keyed on `id`, so opening a different game starts from blank state.
    val me = remember(id) { mutableStateOf("") }
    val game = remember(id) { mutableStateOf<FriendGame?>(null) }
    val problem = remember(id) { mutableStateOf("") }
    // -1 means no square is selected.
    val selected = remember(id) { mutableStateOf(-1) }
    // Non-null while several legal moves share the same from and to squares, which is the
    // promotion case; it opens the piece picker.
    val promoting = remember(id) { mutableStateOf<List<Move>?>(null) }
    val resigning = remember(id) { mutableStateOf(false) }
    val sending = remember(id) { mutableStateOf(false) }

    // Fetch the game, then poll it every two seconds.
    LaunchedEffect(id) {
        while (true) {
            // `me` is passed to the loader along with the game id.
            val loaded = withContext(Dispatchers.IO) {
                loadFriendGame(ctx, id, me)
            }
            loaded.onSuccess { fresh ->
                // While the move send is mid-flight, keep our optimistic game on screen rather than
                // letting a poll taken just before the server saw the move flick it back.
                if (!sending.value) game.value = fresh
                problem.value = ""
            }
            // A failed poll shows its message but keeps the last game on screen.
            loaded.onFailure { problem.value = tr(it.message ?: "") }
            delay(2000)
        }
    }

    val g = game.value
    val moves = g?.moves ?: emptyList()
    // Recomputed only when the move list changes, so recompositions between polls don't replay the
    // game.
    val position = remember(moves) { moves.fold(Position.start()) { p, u -> p.parse(u)?.let { p.play(it) } ?: p } }
    val white = g != null && g.white == me.value
    // A result worked out from the local position takes priority. A blank server result counts as
    // none.
    val result = position.result() ?: g?.result?.takeIf { it.isNotBlank() }
    val myTurn = g != null && g.status == "playing" && result == null && position.whiteToMove == white
    val friend = g?.friend(me.value) ?: ""

    // null = following the live position; otherwise the ply being reviewed.
    val view = remember(id) { mutableStateOf<Int?>(null) }
    // A new move snaps back to the live position.
    LaunchedEffect(moves.size) { view.value = null }

    fun send(m: Move) {
        // The snapshot is taken before the optimistic append, so it is the exact game to restore
        // on failure.
        val snapshot = game.value ?: return
        // The position after the move is computed here and passed to postMove together with the
        // snapshot.
        val after = position.play(m)
        sending.value = true
        // Record the move optimistically so it appears at once; a failure rolls it back.
        game.value = snapshot.copy(moves = snapshot.moves + m.uci())
        scope.launch {
            val posted = withContext(Dispatchers.IO) {
                postMove(ctx, id, m, snapshot, after)
            }
            // Cleared before the result is applied, so the next poll may replace the game again.
            sending.value = false
            // If the response has no "game" object, the optimistic game stays as it is.
            posted.onSuccess { r -> r.optJSONObject("game")?.let { game.value = Friends.parse(it) } }
            posted.onFailure {
                game.value = snapshot
                problem.value = tr(it.message ?: "")
            }
        }
    }

    // The first tap selects one of your own pieces. A second tap on a legal target sends the move;
    // a tap anywhere else reselects or clears.
    fun tap(square: Int) {
        // Tapping while you're skimming the history only snaps back to the live position.
        if (view.value != null) { view.value = null; return }
        // Taps are ignored when it isn't your turn or while a move is still being sent.
        if (!myTurn || sending.value) return
        if (selected.value >= 0) {
            val moving = position.legal().filter { it.from == selected.value && it.to == square }
            if (moving.isNotEmpty()) {
                // One match is sent straight away. Several matches with the same from and to
                // squares mean a choice of promotion piece.
                if (moving.size > 1) promoting.value = moving else send(moving[0])
                selected.value = -1
                return
            }
        }
        // Uppercase letters are white pieces and '.' is an empty square. Tapping your own piece
        // selects it; tapping an empty square or an enemy piece clears the selection.
        selected.value = if (position.board[square] != '.' && position.board[square].isUpperCase() == white) square else -1
    }

    // While reviewing history the board shows the position at that ply.
    val shown = positionAt(moves, view.value) ?: position

    promoting.value?.let { choices ->
        AlertDialog(
            onDismissRequest = { promoting.value = null }, confirmButton = {},
            title = { Text(tr("Promote to")) },
            text = {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    choices.forEach { m ->
                        val piece = if (white) (m.promo?.uppercaseChar() ?: 'Q') else (m.promo ?: 'q')
                        PieceImage(piece, Modifier.size(56.dp).clip(RoundedCornerShape(8.dp))
                            .clickable { send(m); promoting.value = null })
                    }
                }
            },
        )
    }
    if (resigning.value) {
        AlertDialog(
            onDismissRequest = { resigning.value = false },
            title = { Text(tr("Resign the game?")) },
            confirmButton = {
                TextButton(onClick = {
                    resigning.value = false
                    scope.launch { resignAndRefresh(ctx, id, game) }
                }) { Text(tr("Resign"), color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { resigning.value = false }) { Text(tr("Cancel")) } },
        )
    }

    Column(Modifier.fillMaxSize()) {
        ChessBar(onBack, {
            // Resign is offered only while the game is in play and has no result.
            if (g?.status == "playing" && result == null)
                TextButton(onClick = { resigning.value = true }) {
                    Text(tr("Resign"), color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
                }
        })

        // A pending error replaces every other status, then the game states follow in priority
        // order.
        val status = when {
            problem.value.isNotBlank() -> problem.value
            g == null -> ""
            g.status == "invited" -> String.format(tr("Waiting for %s to join"), friend)
            g.status == "declined" -> tr("Declined")
            result != null -> tr(result)
            myTurn -> (if (position.inCheck()) "${tr("Check.")} " else "") + tr("Your move.")
            else -> (if (position.inCheck()) "${tr("Check.")} " else "") + String.format(tr("%s's move."), friend)
        }

        // While reviewing ply n, only the first n moves count, so the highlight matches the shown
        // board.
        val shownMoves = view.value?.let { moves.take(it) } ?: moves
        // Squares come from the UCI text; "e2e4" gives sqOf("e2") and sqOf("e4"). A square that
        // can't be read becomes -1.
        val last = shownMoves.lastOrNull()?.let { (sqOf(it.take(2)) ?: -1) to (sqOf(it.substring(2, 4)) ?: -1) }
        // The opponent's bar; marked active while it's their move.
        val top: @Composable () -> Unit = {
            PlayerBar(if (white) 'k' else 'K', friend.ifBlank { "…" }, null, taken(shown, !white),
                0L, 0, toMove = g?.status == "playing" && result == null && !myTurn) {}
        }
        val bottom: @Composable () -> Unit = {
            PlayerBar(if (white) 'K' else 'k', tr("You"), null, taken(shown, white),
                0L, 0, toMove = myTurn) {}
        }

        // Landscape puts the side panel beside the board; portrait stacks them.
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            // Any space wider than it is tall counts as landscape.
            val wideLayout = maxWidth > maxHeight
            // At 800×400 dp wide, min(400−96, 496) − 16 gives 288. At 400×800 dp tall, min(400,
            // 496) − 16 gives 384. The 16 dp matches the board's 8 dp padding on each side.
            val boardSize = if (wideLayout) (minOf(maxHeight - 96.dp, maxWidth * 0.62f) - 16.dp)
            else (minOf(maxWidth, maxHeight * 0.62f) - 16.dp)
            val board: @Composable () -> Unit = {
                top()
                Board(
                    pos = shown, flipped = !white, size = boardSize, modifier = Modifier.padding(8.dp), selected = selected.value, last = last,
                    onTap = { s -> tap(s) },
                )
                bottom()
            }
            val side: @Composable ColumnScope.() -> Unit = {
                FriendSide(status, problem, moves, view, white, friend)(this)
            }
            if (wideLayout) Row(Modifier.fillMaxSize()) {
                // The column is boardSize plus 16 dp so the padded board fits exactly, and the
                // side panel takes the remaining width.
                Column(Modifier.width(boardSize + 16.dp)) { board() }
                Column(Modifier.weight(1f).fillMaxHeight(), content = side)
            } else Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                board()
                side()
            }
        }
    }
}
