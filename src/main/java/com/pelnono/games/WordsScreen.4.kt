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
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val TILE = Color(0xFFF1D9A7)

// --- screen --------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WordsScreen(id: String, onBack: () -> Unit, onNew: () -> Unit) {
    BackHandler(onBack = onBack)
    val ctx = LocalContext.current

    // Keyed on id, so opening another game reads it fresh. The state itself is handed to keep and
    // agentTurn so they can replace the game.
    val gameState = remember(id) { mutableStateOf(WordsGames.get(ctx, id)) }
    val game by gameState
    // An unknown id draws nothing. Every state below is created only once the game has loaded.
    val g = game ?: return

    val agentState = remember(id) { mutableStateOf<Agent?>(null) }
    var agent by agentState
    val agentFirstState = remember(id) { mutableStateOf<Agent?>(null) }
    var agentFirst by agentFirstState
    var choosingFirst by remember(id) { mutableStateOf(false) }
    val pausedState = remember(id) { mutableStateOf(false) }
    var paused by pausedState
    var agents by remember { mutableStateOf(emptyList<Kind>()) }
    var agentError by remember { mutableStateOf("") }
    var choosing by remember(id) { mutableStateOf(false) }
    val thinkingState = remember(id) { mutableStateOf(false) }
    val thinking by thinkingState
    val commentState = remember(id) { mutableStateOf("") }
    var comment by commentState
    // Not keyed on id, because the word list is shared by every game and stays ready once loaded.
    val readyState = remember { mutableStateOf(Dict.ready) }
    var ready by readyState
    val scope = rememberCoroutineScope()

    // The word list is readied first, then the agents are loaded off the main thread. Both seats
    // are resolved again from the saved keys.
    LaunchedEffect(id) {
        ensureDict(ctx)
        ready = true
        val loaded = withContext(Dispatchers.IO) { loadAgents(ctx) }
        agents = loaded.first
        agentError = loaded.second
        agent = loaded.first.flatMap { it.agents }.firstOrNull { it.key == g.agentKey }
        // A blank firstKey means a person holds Player 1.
        agentFirst = g.firstKey.takeIf { it.isNotBlank() }
            ?.let { key -> loaded.first.flatMap { it.agents }.firstOrNull { it.key == key } }
        // The picker opens only when no agent was ever saved. A saved key that is missing from the
        // list leaves agent null, and the status asks for a pick.
        if (agent == null && g.agentKey.isBlank()) {
            choosing = true
        }
    }

    // hand the move to the agent whenever the turn, the players or the pause change.
    LaunchedEffect(g.myTurn, agent, agentFirst, ready, paused) {
        // States are passed rather than values so the agent reads whatever is current when it
        // acts. The ready key keeps it waiting for the word list.
        agentTurn(
            scope, gameState, agentFirstState, agentState, thinkingState, readyState, pausedState,
            commentState, ctx
        )
    }

    // tiles laid this turn, by board square.
    val tray = remember(id) { mutableStateMapOf<Int, Placed>() }
    val holdingState = remember(id) { mutableStateOf(-1) }
    var holding by holdingState
    val blankingState = remember(id) { mutableStateOf(-1) }
    var blanking by blankingState
    var exchanging by remember(id) { mutableStateOf(false) }

    // rack order, kept apart from the tiles themselves; Shuffle only re-orders this.
    var rack by remember(id) { mutableStateOf(g.mine.indices.toList()) }
    // A play, swap or draw that changes the tile count resets the order. A rack that keeps its
    // size keeps its shuffled order.
    if (rack.size != g.mine.length) rack = g.mine.indices.toList()

    // rack positions the pending tiles came from, each rack tile used up once;
    // a blank on the board matches a '?' in the rack.
    val byRack = remember(tray.toMap(), g.mine) {
        val pool = g.mine.withIndex().toMutableList()
        tray.values.mapNotNull { t ->
            val want = if (t.blank) '?' else t.letter
            pool.firstOrNull { it.value == want }?.also { pool.remove(it) }?.index
        }.toSet()
    }
    // Null while nothing is laid or the word list isn't ready, because checking needs the
    // dictionary.
    val pendingWord = if (tray.isNotEmpty() && ready) g.check(tray.values.toList()) else null

    // The extra callback clears agentFirst, handing Player 1 back to the person.
    if (choosingFirst) AgentSheet(
        agents, agentError, agentFirst, { agentFirst = it; choosingFirst = false }, { choosingFirst = false }, "Player 1"
    ) { agentFirst = null; choosingFirst = false }
    if (choosing) AgentSheet(
        agents, agentError, agent, { agent = it; choosing = false }, { choosing = false }
    )
    // blanking holds the square being filled. Choosing a letter lays a blank there and drops the
    // held tile. 26 letters in rows of 7 make rows of 7, 7, 7 and 5.
    if (blanking >= 0) AlertDialog(
        onDismissRequest = { blanking = -1 },
        confirmButton = {},
        title = { Text("Blank tile") },
        text = {
            Column {
                ('A'..'Z').chunked(7).forEach { row ->
                    Row(
                        Modifier.padding(vertical = 3.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        row.forEach { l ->
                            Box(
                                Modifier.size(34.dp).clip(RoundedCornerShape(6.dp)).background(TILE)
                                    .clickable { tray[blanking] = Placed(blanking, l, true); blanking = -1; holding = -1 },
                                contentAlignment = Alignment.Center
                            ) {
                                Text(l.toString(), color = Color(0xFF2B2118), fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    )
    if (exchanging) {
        // Remembered inside the if, so the selection is empty each time the dialog opens.
        val picked = remember { mutableStateListOf<Int>() }
        AlertDialog(
            onDismissRequest = { exchanging = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        tray.clear(); holding = -1
                        keep(ctx, gameState, g.passed("You", picked.map { g.mine[it] }.joinToString("")))
                        exchanging = false
                    },
                    enabled = picked.isNotEmpty()
                ) { Text("Swap") }
            },
            dismissButton = { TextButton(onClick = { exchanging = false }) { Text("Cancel") } },
            title = { Text("Swap which tiles?") },
            text = {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    g.mine.forEachIndexed { i, t ->
                        RackTile(t, picked.contains(i), 38.dp) {
                            if (picked.contains(i)) picked.remove(i) else picked.add(i)
                        }
                    }
                }
            }
        )
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("Words") },
            navigationIcon = { IconButton(onClick = onBack) { Text("<") } },
            actions = {
                SideChip(
                    "1", agentFirst?.name ?: "You",
                    agents.firstOrNull { agentFirst in it.agents }?.icon
                ) { choosingFirst = true }
                Spacer(Modifier.width(6.dp))
                SideChip(
                    "2", agent?.name ?: "Pick an agent",
                    agents.firstOrNull { agent in it.agents }?.icon ?: R.drawable.ic_robot
                ) { choosing = true }
                TextButton(onClick = onNew) { Text("New") }
            },
            windowInsets = WindowInsets(0),
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
        )

        // Falls back to the saved name until the agent list has resolved.
        val opponent = agent?.name ?: g.agentName.ifBlank { tr("Agent") }
        val firstName = agentFirst?.name ?: tr("You")
        // Order matters. A finished game shows its result even with no agent, and pause outranks
        // thinking.
        val status = when {
            !ready -> "Getting the word list ready…"
            g.over -> tr("%s, %d to %d.").format(
                when {
                    g.myScore > g.theirScore ->
                        if (agentFirst == null) tr("You won") else tr("%s won").format(firstName)
                    // Reached only when the scores are equal, since greater was caught above.
                    g.myScore >= g.theirScore -> tr("A draw")
                    else -> tr("%s won").format(opponent)
                },
                g.myScore, g.theirScore
            )
            agent == null -> "Pick who you're playing against."
            paused -> "Paused."
            // Thinking on Player 1's turn means an agent holds seat 1.
            thinking -> tr("%s is thinking…").format(if (g.myTurn) firstName else opponent)
            comment.isNotBlank() -> comment
            !g.myTurn -> tr("%s's turn.").format(opponent)
            // With an agent in seat 1, the person gets no placing prompts.
            agentFirst != null -> tr("%s's turn.").format(firstName)
            pendingWord == null -> "Your turn. Pick a tile, then a square."
            pendingWord.isFailure -> wordsError(pendingWord.exceptionOrNull()?.message ?: "That doesn't work.")
            else -> pendingWord.getOrThrow().let { tr("%s: %d points").format(it.words.joinToString(", "), it.score) }
        }

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "$firstName ${g.myScore}", fontSize = 16.sp,
                fontWeight = if (g.myTurn && !g.over) FontWeight.Bold else FontWeight.Normal
            )
            Spacer(Modifier.weight(1f))
            Text(
                tr("%d in the bag").format(g.bag.length), fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.weight(1f))
            Text(
                "$opponent ${g.theirScore}", fontSize = 16.sp,
                fontWeight = if (!g.myTurn && !g.over) FontWeight.Bold else FontWeight.Normal
            )
        }

        val controls: @Composable ColumnScope.() -> Unit = {
            Text(
                status,
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                color = if ((comment.isNotBlank() && !thinking) || pendingWord?.isFailure == true)
                    MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                textAlign = TextAlign.Center
            )
            if (agent == null && !g.over) {
                Button(onClick = { choosing = true }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                    Text("Choose agent")
                }
            }
            if (agentFirst != null && agent != null && !g.over) {
                OutlinedButton(onClick = { paused = !paused }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                    Text(if (paused) "Resume" else "Pause")
                }
            }
            if (comment.isNotBlank() && !thinking && !g.over) {
                // Clearing the comment changes no key of the effect above, so the turn is handed
                // to the agent directly.
                TextButton(
                    onClick = {
                        comment = ""
                        agentTurn(
                            scope, gameState, agentFirstState, agentState, thinkingState, readyState,
                            pausedState, commentState, ctx
                        )
                    },
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                ) { Text("Continue") }
            }

            // the rack: tap a tile to hold it, then tap a square to lay it there.
            Row(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.Center
            ) {
                rack.forEach { letterIdx ->
                    if (letterIdx in byRack || letterIdx >= g.mine.length) return@forEach
                    Box(Modifier.padding(horizontal = 3.dp), contentAlignment = Alignment.TopStart) {
                        val letter = g.mine[letterIdx]
                        RackTile(letter, holding == letterIdx, 42.dp) {
                            // Tapping the held tile again lets go of it.
                            holding = if (holding == letterIdx) -1 else letterIdx
                        }
                    }
                }
            }

            val canReach = g.myTurn && agentFirst == null && !g.over && !thinking && agent != null
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally)
            ) {
                // Play, Swap and Pass need a person's turn in seat 1 against a chosen agent. Clear
                // and Shuffle work at any time.
                Button(
                    onClick = {
                        pendingWord?.getOrNull()?.let { play ->
                            tray.clear(); holding = -1; keep(ctx, gameState, g.played(play, "You"))
                        }
                    },
                    enabled = canReach && pendingWord?.isSuccess == true
                ) { Text("Play") }
                OutlinedButton(onClick = { tray.clear(); holding = -1 }, enabled = tray.isNotEmpty()) {
                    Text("Clear")
                }
                OutlinedButton(onClick = { rack = rack.shuffled() }) { Text("Shuffle") }
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally)
            ) {
                // Swapping needs at least 7 tiles left in the bag.
                TextButton(
                    onClick = { exchanging = true },
                    enabled = canReach && g.bag.length >= 7
                ) { Text("Swap") }
                TextButton(
                    onClick = { tray.clear(); holding = -1; keep(ctx, gameState, g.passed("You")) },
                    enabled = canReach
                ) { Text("Pass") }
            }

            // the log is scrollable, so the rest of the screen keeps its room.
            Text(
                g.log.reversed().joinToString("\n") { logLine(it) },
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth().weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 6.dp)
            )
        }

        // wide screens put the controls beside the board, tall ones below it.
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            val w = maxWidth
            val h = maxHeight
            // Wide example: 800x400dp gives min(400, 480) - 12 = 388dp. The 12 is the 6dp padding
            // on each side.
            if (w > h) {
                Row(Modifier.fillMaxSize()) {
                    WordsBoard(g.board, tray, minOf(h, w * 0.6f) - 12.dp, Modifier.padding(6.dp)) { square ->
                        tapSquare(g, tray, agentFirstState, thinkingState, holdingState, blankingState, square)
                    }
                    Column(Modifier.weight(1f).fillMaxHeight()) {
                        controls()
                    }
                }
            } else {
                // Tall example: 400x800dp gives min(400, 496) - 12 = 388dp, leaving the rest of
                // the height to the controls.
                Column(Modifier.fillMaxSize()) {
                    WordsBoard(
                        g.board, tray, minOf(w, h * 0.62f) - 12.dp,
                        Modifier.padding(6.dp).align(Alignment.CenterHorizontally)
                    ) { square ->
                        tapSquare(g, tray, agentFirstState, thinkingState, holdingState, blankingState, square)
                    }
                    controls()
                }
            }
        }
    }
}
