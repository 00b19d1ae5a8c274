/*
 * Shows one saved dice game by id, letting a human bid or challenge while computer seats move on
 * their own. The whole game lives in one MutableState loaded from DiceGames. Every move goes
 * through play, which times the turn, builds the next state and hands it to keep, which shows and
 * saves it. A side effect reruns whenever something that gates a computer move changes, and it
 * starts an agent only when nothing blocks it. Any failure is stored in problem, which halts agent
 * turns until the user picks a recovery action, and an unstarted game shows the setup view
 * instead.
 */
package com.pelnono.games

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnono.suite.plainly
import com.pelnono.suite.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiceScreen(id: String, onBack: () -> Unit, onNew: () -> Unit) {
    // The system back gesture leaves the screen the same way the top bar's back button does.
    BackHandler(onBack = onBack)

    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on `id` so switching to another saved game re-reads its state.
    val game = remember(id) { mutableStateOf(DiceGames.get(ctx, id)) }

    // No saved game under this id — leave the screen.
    val g0 = game.value
    if (g0 == null) {
        // onBack runs as an effect rather than during composition, and the return means none of
        // the state below is ever created for a missing game.
        LaunchedEffect(id) { onBack() }
        return
    }

    // kinds, agentError and ready are filled once by the loader effect below; until ready is true
    // no agent turn can start.
    val kinds = remember { mutableStateOf<List<Kind>>(emptyList()) }
    val agentError = remember { mutableStateOf("") }
    val ready = remember { mutableStateOf(false) }
    // True while an agent call is in flight, so a rerun of the agent effect cannot launch a second
    // call for the same turn.
    val thinking = remember(id) { mutableStateOf(false) }
    // A non-blank message here halts agent turns, turns the status text red and shows the recovery
    // buttons.
    val problem = remember(id) { mutableStateOf("") }
    val paused = remember(id) { mutableStateOf(false) }
    // Watch mode only: show every player's dice.
    val lifted = remember(id) { mutableStateOf(false) }

    // How many reveals this screen has already shown. Starts at the current
    // count, so reopening a game never replays an old reveal card.
    val seenReveals = remember(id) { mutableIntStateOf(g0.reveals.size) }

    // When the current turn started, for the reported thinking time.
    val turnStart = remember(id) { mutableLongStateOf(System.currentTimeMillis()) }

    // loadAgents runs off the main thread and returns the found kinds with an error text. ready is
    // set last because the agent effect keys on it, so that effect reruns only once kinds is
    // filled.
    LaunchedEffect(id) {
        val (found, error) = withContext(Dispatchers.IO) { loadAgents(ctx) }
        kinds.value = found
        agentError.value = error
        ready.value = true
    }

    // A new round or a new move starts a new turn.
    LaunchedEffect(g0.round, g0.moves.size) {
        // play subtracts this from the clock: a turn that started at 10,000 ms and is played at
        // 13,500 ms reports 3,500 ms.
        turnStart.longValue = System.currentTimeMillis()
    }

    // Lets a computer seat play whenever anything that decides whether it
    // may move changes.
    LaunchedEffect(
        g0.round, g0.moves.size, g0.started, paused.value,
        problem.value, seenReveals.intValue, ready.value,
    ) {
        // Reads game.value rather than g0 so the checks use the newest state.
        val now = game.value ?: return@LaunchedEffect
        if (!now.started || now.over || thinking.value || paused.value) return@LaunchedEffect
        if (problem.value.isNotBlank() || !ready.value) return@LaunchedEffect
        // No agent turn while an undismissed reveal card is on screen.
        if (!now.watching && seenReveals.intValue < now.reveals.size) return@LaunchedEffect
        // turn is an index into players.
        val seat = now.players[now.turn]
        if (seat.human) return@LaunchedEffect
        // Searches the agents of every kind and takes the first one whose key matches the seat.
        val agent = kinds.value.flatMap { it.agents }.firstOrNull { it.key == seat.key }
            // The seat's model is gone from this device — stop and say so.
            ?: run {
                problem.value = String.format(
                    diceTr("Can't find %s on your computers."),
                    seat.name,
                )
                return@LaunchedEffect
            }
        // Set before launching, so any rerun of this effect stops at the thinking check.
        thinking.value = true
        // Launched in the screen's scope rather than the effect's own coroutine, so a key change
        // that restarts the effect does not cancel a call in flight; the staleness check below
        // handles that case instead.
        scope.launch {
            // In watch mode every computer move waits 700 ms before the agent is asked.
            if (now.watching) delay(700L)
            val outcome = withContext(Dispatchers.IO) { agentTurn(agent, now) }
            thinking.value = false
            // Compares the current state with the snapshot the agent was given.
            if (game.value != now) {
                // The game changed while the model thought — nothing to
                // decide here anymore.
                return@launch
            }
            // A success is applied with the agent's bid, where null means a challenge, plus its
            // reason and failed-try count. An exception while applying it becomes the problem
            // text. A failed agent call is reported together with its pc name.
            outcome
                .onSuccess { d ->
                    runCatching { play(game, ctx, turnStart, now, d.bid, d.why, d.wrong) }
                        .onFailure { problem.value = plainly(it) }
                }
                .onFailure { problem.value = plainly(it, agent.pc.name) }
        }
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = {},
            navigationIcon = { IconButton(onClick = onBack) { BackIcon() } },
            actions = {
                IconButton(onClick = { DiceGames.share(ctx, g0) }, enabled = g0.moves.isNotEmpty()) {
                    ShareIcon()
                }
                TextButton(onClick = onNew) { Text(tr(Strings.diceNewPlain)) }
            },
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )

        if (g0.started) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            ) {
                g0.players.forEachIndexed { i, p ->
                    val faceUp = p.human || (g0.watching && lifted.value) || g0.over
                    // The icon comes from whichever kind owns the agent behind this seat.
                    val icon = kinds.value.firstOrNull { k ->
                        k.agents.any { it.key == p.key }
                    }?.icon
                    DicePlayerRow(g0, i, faceUp, icon)
                }

                // Watch controls appear only in watch mode while the game still runs.
                if (g0.watching && !g0.over) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Row(
                            Modifier.weight(1f).clickable { lifted.value = !lifted.value },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Switch(checked = lifted.value, onCheckedChange = { lifted.value = it })
                            Spacer(Modifier.width(8.dp))
                            Text(diceTr("Show all dice"), fontSize = 14.sp)
                        }
                        OutlinedButton(onClick = { paused.value = !paused.value }) {
                            Text(diceTr(if (paused.value) "Resume" else "Pause"))
                        }
                    }
                }

                DiceCurrentBid(g0)

                val mover = g0.players[g0.turn]
                // The first matching case wins: a winner beats a problem, a problem beats paused,
                // and so on. A paused game with a problem therefore shows the problem text.
                val status = when {
                    g0.winner != null -> {
                        val w = g0.players[g0.winner!!]
                        if (w.human) diceTr("You win!")
                        else String.format(diceTr("%s wins!"), w.name)
                    }
                    problem.value.isNotBlank() -> problem.value
                    paused.value -> diceTr("Paused.")
                    thinking.value -> String.format(diceTr("%s is thinking\u2026"), mover.name)
                    mover.human -> diceTr("Your turn")
                    else -> String.format(diceTr("%s to play"), mover.name)
                }
                Text(
                    status,
                    Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    color = if (problem.value.isBlank()) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
                    fontSize = 16.sp,
                    fontWeight = if (g0.over) FontWeight.SemiBold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                )

                // An agent failed: take over, play the fallback for it, or
                // pause.
                if (problem.value.isNotBlank()) {
                    Row(
                        Modifier.align(Alignment.CenterHorizontally),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Every choice clears problem first. Because problem.value is a key of the
                        // agent effect, clearing it reruns that effect.
                        TextButton(onClick = { problem.value = "" }) { Text(tr(Strings.diceTakeOver)) }
                        TextButton(onClick = {
                            problem.value = ""
                            runCatching {
                                // Applies the game's fallback move to g0 for the seat whose turn
                                // it is. Any exception is caught here and not shown.
                                play(
                                    game, ctx, turnStart, g0, g0.fallback(),
                                    why = "Skipped: played for it",
                                )
                            }
                        }) { Text(tr(Strings.dicePlayForIt)) }
                        TextButton(onClick = {
                            problem.value = ""
                            paused.value = true
                        }) { Text(tr(Strings.dicePauseSession)) }
                    }
                } else if (paused.value && !g0.watching) {
                    // The watch-mode controls have their own Pause toggle, so this Resume button
                    // appears only outside watch mode.
                    TextButton(
                        onClick = { paused.value = false },
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    ) { Text(tr(Strings.diceResume)) }
                }

                g0.reveals.lastOrNull()?.let { rv ->
                    // The latest reveal stays up until dismissed while it is
                    // unseen, and otherwise until the new round has a move.
                    val inThisRound = g0.moves.any { it.round == g0.round }
                    // Example: with 3 reveals and seenReveals at 2, the player is waiting, and
                    // dismissing sets seenReveals to 3. The card stays on screen without a dismiss
                    // action until the new round has a move.
                    val waiting = !g0.watching && seenReveals.intValue < g0.reveals.size && !g0.over
                    if (waiting || !inThisRound) {
                        DiceRevealCard(
                            g0, rv,
                                onNext = if (waiting) { { seenReveals.intValue = g0.reveals.size } } else null,
                        )
                    }
                }

                // Gives -1 when no seat is human, which hides both the dice row and the picker.
                val mySeat = g0.players.indexOfFirst { it.human }
                // Hidden once the human seat has no dice left.
                if (mySeat >= 0 && !g0.over && g0.players[mySeat].dice.isNotEmpty()) {
                    Text(
                        diceTr("Your dice"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 6.dp),
                    )
                    Row(
                        Modifier.align(Alignment.CenterHorizontally).padding(vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        g0.players[mySeat].dice.forEach { DieFace(it, size = 44.dp) }
                    }
                }

                // Your turn, once every reveal has been seen.
                if (mySeat >= 0 && g0.turn == mySeat && !g0.over && seenReveals.intValue >= g0.reveals.size) {
                    DiceBidPicker(
                        g0,
                        onBid = { bid ->
                            play(game, ctx, turnStart, g0, bid, "")
                        },
                        onChallenge = {
                            play(game, ctx, turnStart, g0, null, "")
                        },
                    )
                }

                // The move log sits at the bottom of the scroll area.
                DiceLog(g0)
                Spacer(Modifier.height(24.dp))
            }
        } else {
            // Setup edits are saved as they happen through keep, and the start action saves
            // g0.start().
            DiceSetup(
                g0,
                kinds.value,
                agentError.value,
                { keep(game, ctx, it) },
                { keep(game, ctx, g0.start()) },
            )
        }
    }
}

/** English keys of the screen's buttons, sent through tr. */
object Strings {
    const val diceNewPlain = "New game"
    // Asks the agent again.
    const val diceTakeOver = "Retry"
    // Plays the fallback for the agent.
    const val dicePlayForIt = "Skip"
    const val dicePauseSession = "Stop"
    const val diceResume = "Resume"
}

@Composable
fun BackIcon() = AppIcon("back", "Back", 24)

@Composable
fun ShareIcon() = AppIcon("share", "Share the game", 24)

/** Shows a new game state and saves it. */
private fun keep(game: MutableState<DiceGame?>, ctx: android.content.Context, n: DiceGame) {
    // Every change passes through here, so the state on screen and the saved state stay the same.
    game.value = n
    DiceGames.save(ctx, n)
}

/** Applies one bid, or a challenge when [bid] is null, timed from the start
 *  of the turn; [wrong] records failed tries of the player to move. */
private fun play(
    game: MutableState<DiceGame?>,
    ctx: android.content.Context,
    turnStart: MutableLongState,
    now: DiceGame,
    bid: Bid?,
    why: String,
    wrong: Int = 0,
) {
    // Milliseconds since the turn began, reported with the move.
    val reported = System.currentTimeMillis() - turnStart.longValue
    // Taken from the state before the move, so wrongTry is charged to the player who moved,
    // whatever turn the new state holds.
    val who = now.turn
    val after = if (bid != null) now.bid(bid, why, reported) else now.challenge(why, reported)
    // wrongTry is applied only for a positive count, so human moves that pass 0 save the new state
    // unchanged.
    keep(game, ctx, if (wrong > 0) after.wrongTry(who, wrong) else after)
}
