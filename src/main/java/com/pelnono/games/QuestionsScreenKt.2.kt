package com.pelnono.games

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun QuestionsScreen(id: String, onBack: () -> Unit, onNew: () -> Unit) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The helpers step, pickKeeper, pickGuesser and keep receive the state holders so they can update them.
    val gameState = remember(id) { mutableStateOf(QuestionsGames.get(context, id)) }
    val game by gameState
    // With no saved game for this id the screen draws nothing; the remember calls below only run
    // once a game exists.
    val g = game ?: return
    var kinds by remember { mutableStateOf(listOf<Kind>()) }
    var problem by remember { mutableStateOf("") }
    val keeperState = remember(id) { mutableStateOf<Agent?>(null) }
    var keeper by keeperState
    val guesserState = remember(id) { mutableStateOf<Agent?>(null) }
    var guesser by guesserState
    val askKeeperState = remember(id) { mutableStateOf(false) }
    var askKeeper by askKeeperState
    val askGuesserState = remember(id) { mutableStateOf(false) }
    var askGuesser by askGuesserState
    val pendingState = remember(id) { mutableStateOf<Questions.Ask?>(null) }
    var pending by pendingState
    val thinkingState = remember(id) { mutableStateOf("") }
    val thinking by thinkingState
    val failedState = remember(id) { mutableStateOf<Step?>(null) }
    var failed by failedState
    val problemTextState = remember(id) { mutableStateOf("") }
    val problemText by problemTextState
    val pausedState = remember(id) { mutableStateOf(false) }
    var paused by pausedState
    var draft by remember(id) { mutableStateOf("") }

    // Keyed on id, so kinds are read again when another game opens. Keeper and guesser stay null
    // when their saved key matches no loaded agent.
    LaunchedEffect(id) {
        val loaded = withContext(Dispatchers.IO) { loadQuestions(context) }
        kinds = loaded.first
        problem = loaded.second
        val all = kinds.flatMap { it.agents }
        keeper = all.firstOrNull { it.key == g.keeperKey }
        guesser = all.firstOrNull { it.key == g.guesserKey }
    }

    // Moves the game on whenever anything the next step depends on changes.
    LaunchedEffect(g.turns.size, g.started, g.secret, pending, keeper, guesser, failed, paused) {
        // Holders go in rather than values so that step reads and writes current state, not values
        // captured when this effect started.
        step(
            context, scope, gameState, thinkingState, failedState, pausedState,
            keeperState, guesserState, pendingState, problemTextState
        )
    }

    if (askKeeper) {
        AgentSheet(
            kinds,
            problem,
            keeper,
            { pickKeeper(keeperState, askKeeperState, gameState, context, it) },
            { askKeeper = false },
            questionsTr("Keeper")
        )
    }
    if (askGuesser) {
        AgentSheet(
            kinds,
            problem,
            guesser,
            { pickGuesser(guesserState, askGuesserState, gameState, context, it) },
            { askGuesser = false },
            questionsTr("Guesser")
        )
    }

    Column(Modifier.fillMaxSize()) {
        QuestionsBar(onBack) {
            if (g.over) {
                IconButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, questionsShare(g))
                    context.startActivity(Intent.createChooser(send, questionsTr("Share the game")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }) { Text("") }
            }
            TextButton(onClick = onNew) { Text("") }
        }
        if (!g.started) {
            QuestionsSetup(
                g,
                kinds,
                keeper,
                guesser,
                { keep(context, gameState, it) },
                { askKeeper = true },
                { askGuesser = true },
                {
                    // Starting always clears the turns. In YOU_KEEP the secret is cleared too,
                    // while other modes carry the chosen secret over.
                    keep(
                        context,
                        gameState,
                        g.copy(
                            started = true,
                            secret = if (g.mode == Questions.Mode.YOU_KEEP) "" else g.secret,
                            turns = emptyList()
                        )
                    )
                }
            )
        } else {
            val asked = Questions.used(g.turns)
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows questions used out of 20, e.g. "17/20". It turns red when 3 or fewer
                // remain, unless the game is over.
                Text(
                    "$asked/20",
                    color = if (Questions.left(g.turns) <= 3 && !g.over) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                    fontSize = 44.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    Text(questionsTr(g.category.label), fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                    Text(
                        questionsTr("%s keeps, %s guesses").format(g.keeperShown(), g.guesserShown()),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // && binds before ||, so this reads as "keeper needed and missing, or guesser
                // needed and missing". The keeper is needed unless YOU_KEEP, and the guesser
                // unless AI_KEEPS. When both are missing, the keeper is asked for first.
                if (g.mode != Questions.Mode.YOU_KEEP && keeper == null || g.mode != Questions.Mode.AI_KEEPS && guesser == null) TextButton({ if (g.mode != Questions.Mode.YOU_KEEP && keeper == null) askKeeper = true else askGuesser = true }) { Text("") }
            }
            val scroll = rememberScrollState()
            // Follows the newest turn or pending question by scrolling to the bottom whenever
            // either changes.
            LaunchedEffect(g.turns.size, pending) { scroll.animateScrollTo(scroll.maxValue) }
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(scroll)
                    .padding(horizontal = 16.dp)
            ) {
                // Turns are numbered from 1.
                g.turns.forEachIndexed { index, turn -> TurnRow(index + 1, turn) }
                // The revealed text is saved as the secret.
                if (g.over) Reveal(g) { text -> keep(context, gameState, g.copy(secret = text)) }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Column(Modifier.fillMaxWidth().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Copying pending into a local lets the branches below smart-cast it to non-null.
                val ask = pending
                // Only the first matching branch shows. A failure outranks thinking, and both
                // outrank the pause and input controls.
                when {
                    g.over -> Unit
                    failed != null -> {
                        Text(problemText, color = MaterialTheme.colorScheme.error, fontSize = 14.sp, textAlign = TextAlign.Center)
                        // Clearing failed changes a key of the step effect, so the game moves on
                        // again. Retry is not offered for PICK failures.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { TextButton(onClick = { failed = null }) { Text("") }; if (failed != Step.PICK) TextButton({ questionsScreenTryAgain(ask, g, failedState, gameState, context, pendingState) }) { Text("") }; TextButton(onClick = { paused = !paused }) { Text("") } }
                    }
                    thinking.isNotBlank() -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                        Text(questionsTr("%s is thinking…").format(thinking), fontSize = 15.sp)
                    }
                    paused -> Button(onClick = { paused = false }) { Text("") }
                    g.mode == Questions.Mode.YOU_KEEP && ask != null -> YourAnswer(ask) { questionsScreenAnswer(ask, gameState, context, pendingState, it) }
                    // Blank drafts are ignored. Setting pending re-runs the step effect, and the
                    // draft is cleared only after a question is queued.
                    g.mode == Questions.Mode.AI_KEEPS && ask == null -> YourAsk(draft, { draft = it }) { guess -> val text = draft.trim(); if (text.isNotBlank()) { pending = Questions.Ask(text, guess); draft = "" } }
                    // A pause button is offered only in AI_VS_AI. The paused branch above resumes
                    // in every mode.
                    g.mode == Questions.Mode.AI_VS_AI -> OutlinedButton(onClick = { paused = true }) { Text("") }
                }
            }
        }
    }
}
