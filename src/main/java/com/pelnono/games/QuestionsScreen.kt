/*
 * Draws the 20 Questions screens in Compose: a list of stored games with a scoreboard, a setup
 * form, and the play screen that drives one game to its end. QuestionsScreen keeps its per-game
 * state in MutableState holders keyed by the game id and passes those holders to plain helpers
 * (keepGame, pickKeeper, answered, step, skipTurn, pauseAndClear), which update them. Every change
 * to the game goes through keepGame, which sets the state and saves the game through
 * QuestionsGames. A LaunchedEffect keyed on the turn count, start flag, secret, pending question,
 * loaded agents, failure and pause calls step. Step starts an agent call on the IO dispatcher only
 * while no other call is marked as thinking, and the result it writes back changes one of those
 * keys, which runs the next step.
 */
package com.pelnono.games

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnono.games.Questions.Answer.DONT_KNOW
import com.pelnono.games.Questions.Answer.NO
import com.pelnono.games.Questions.Answer.YES
import com.pelnono.games.Questions.Mode
import com.pelnono.games.Questions.sameThing
import com.pelnono.games.QuestionsGames.recentSecrets
import com.pelnono.suite.plainly
import java.util.Locale
import kotlin.text.isBlank
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns the default locale's language name spelled in English, for example "German" rather than
 * "Deutsch"; step compares it with "English" to decide whether to send a language hint.
 */
private fun phoneLanguage(): String =
    Locale.getDefault().getDisplayLanguage(Locale.ENGLISH)

/**
 * Builds the one-line status shown in the list, the reveal box and the share text. The branch
 * order matters: not started, then finished and guessed, then finished and not guessed, then in
 * progress.
 */
private fun questionsState(g: QuestionsGame): String = when {
    !g.started -> questionsTr("Not started")
    // When no secret was stored, the text of the last turn marked right is shown instead. last{}
    // throws NoSuchElementException if no turn is right, so this branch depends on guessed(turns)
    // being true only when such a turn exists. A null from solvedIn prints as 0.
    g.over && Questions.guessed(g.turns) ->
        String.format(
            questionsTr("%s guessed '%s' in %d questions"),
            g.guesserShown(),
            g.secret.ifBlank { g.turns.last { it.right }.text },
            Questions.solvedIn(g.turns) ?: 0
        )
    // A finished game that was not guessed credits the keeper. The blank-secret wording covers a
    // YOU_KEEP game whose word was never typed into Reveal.
    g.over ->
        if (g.secret.isBlank()) String.format(questionsTr("%s kept it secret through 20 questions"), g.keeperShown())
        else String.format(questionsTr("%s kept '%s' secret through 20 questions"), g.keeperShown(), g.secret)
    else -> String.format(questionsTr("%d of 20 questions used"), Questions.used(g.turns))
}

/**
 * Share text: the title and translated category, then the status from questionsState, then a fixed
 * footer line, separated by newlines. It is offered only from the play screen once the game is
 * over.
 */
private fun questionsShare(g: QuestionsGame): String =
    questionsTr("20 Questions") + " · " + questionsTr(g.category.label) + "\n" +
    questionsState(g) + "\n\n" + "Nimbus Play · nimbusplay.example"

/**
 * Square mark with a centred question mark. The corner radius is a sixth of size and the glyph is
 * 0.62 of size in sp, so 30.dp gives a 5.dp radius and an 18.6.sp glyph.
 */
@Composable
fun QuestionsMark(size: Dp) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(size / 6))
            .background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "?",
            color = MaterialTheme.colorScheme.onPrimary,
            fontSize = (size.value * 0.62f).sp, fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Top bar shared by the list and the play screen; the caller fills the actions slot. Zero window
 * insets mean the bar adds no system-bar padding of its own.
 */
@Composable
private fun QuestionsBar(onBack: () -> Unit, actions: @Composable RowScope.() -> Unit) {
    TopAppBar(
        title = { Text(questionsTr("20 Questions")) },
        navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, questionsTr("Back")) } },
        actions = actions,
        windowInsets = WindowInsets(0, 0, 0, 0),
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
    )
}

/** Whether persisted games mention [agentId]. */
fun questionsAgentInUse(context: Context, agentId: String): Boolean =
    QuestionsGames.all(context).any { it.keeperKey == agentId || it.guesserKey == agentId }

/**
 * Lists every stored game below a scoreboard. games is a snapshot read once from QuestionsGames
 * and reread only after a delete, so changes saved elsewhere show only when this composable is
 * created again.
 */
@Composable
fun QuestionsList(onBack: () -> Unit, onSelect: (String) -> Unit) {
    // System back does the same as the bar's back arrow.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    var games by remember { mutableStateOf(QuestionsGames.all(context)) }
    // The game waiting for delete confirmation; null means no dialog is shown.
    var confirmDelete by remember { mutableStateOf<QuestionsGame?>(null) }

    // Confirming removes the stored game, then rereads the list so the rows and the scoreboard
    // recompute, and only then closes the dialog.
    confirmDelete?.let { g ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text("Delete game?") },
            confirmButton = {
                TextButton(onClick = {
                    QuestionsGames.remove(context, g.id)
                    games = QuestionsGames.all(context)
                    confirmDelete = null
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("Cancel") } },
        )
    }

    Column(Modifier.fillMaxSize()) {
        QuestionsBar(onBack = onBack) {
            // The game is created and stored before navigating, so onSelect always gets an id that
            // exists.
            TextButton(onClick = {
                val id = QuestionsGames.add(context)
                onSelect(id)
            }) { Text("New game") }
        }
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp),
        ) {
            // With no games the scoreboard is also empty, so only this hint appears.
            if (games.isEmpty()) {
                Text(
                    questionsTr("No games yet. Tap New game to play one of your agents."),
                    Modifier.padding(20.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                )
            }

            // Per guesser: finished games solved out of played, plus the average question count.
            val board = remember(games) {
                // Only finished games count, grouped by guesserShown(), so guessers with the same
                // shown text share one line. Example: three finished games, two solved in 12 and
                // 15 questions, give "name 2/3 · 13 questions on average", because 13.5 is cut
                // down by toInt.
                games.filter { it.over }.groupBy { it.guesserShown() }.map { (who, finished) ->
                    val solved = finished.mapNotNull { Questions.solvedIn(it.turns) }
                    // With nothing solved the average part is left out, so the line reads, for
                    // example, "name 0/2".
                    val average = if (solved.isEmpty()) "" else " · " +
                        questionsTr("%d questions on average").format(solved.average().toInt())
                    "$who ${solved.size}/${finished.size}$average"
                }
            }
            if (board.isNotEmpty()) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .border(1.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(14.dp))
                        .padding(14.dp),
                ) {
                    Text(
                        questionsTr("Scoreboard"),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    board.forEach { Text(it, Modifier.padding(top = 4.dp), fontSize = 15.sp) }
                }
            }

            // Tapping a row opens that game through onSelect; the ✕ button only asks for
            // confirmation.
            games.forEach { g ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .clickable { onSelect(g.id) }
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    QuestionsMark(30.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            if (g.started) {
                                questionsTr("%s keeps, %s guesses").format(g.keeperShown(), g.guesserShown()) +
                                    " · " + questionsTr(g.category.label)
                            } else questionsTr("New game"),
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 16.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            questionsState(g),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Only marks the game for deletion; nothing is removed until the dialog is
                    // confirmed.
                    TextButton(onClick = { confirmDelete = g }) { Text("✕") }
                }
            }
        }
    }
}

/**
 * Setup form for an unstarted game. Every choice goes out through onChange as a copy of g, and the
 * caller saves it, so apart from scrolling the form holds no state. Start is enabled once each
 * side played by an agent has a loaded agent.
 */
@Composable
private fun QuestionsSetup(
    g: QuestionsGame, kinds: List<Kind>, keeper: Agent?, guesser: Agent?,
    onChange: (QuestionsGame) -> Unit, onPickKeeper: () -> Unit, onPickGuesser: () -> Unit, onStart: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text(questionsTr("Who plays"), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
        // Each mode row can be tapped across its full width or on its radio button, and both send
        // the same copy.
        listOf(
            Questions.Mode.YOU_KEEP to "You keep a secret, an agent guesses",
            Questions.Mode.AI_KEEPS to "An agent keeps a secret, you guess",
            Questions.Mode.AI_VS_AI to "One agent keeps, another guesses: you watch",
        ).forEach { (m, label) ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { onChange(g.copy(mode = m)) }.padding(vertical = 4.dp)) {
                RadioButton(selected = g.mode == m, onClick = { onChange(g.copy(mode = m)) }); Text(questionsTr(label), fontSize = 15.sp)
            }
        }
        Text(questionsTr("Category"), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per Category entry; the chip matching g.category is selected.
            Questions.Category.entries.forEach { c ->
                FilterChip(selected = g.category == c, onClick = { onChange(g.copy(category = c)) }, label = { Text(questionsTr(c.label)) })
            }
        }

        // Who keeps / who guesses: only the sides that are an agent (not you) need picking.
        val needKeeper = g.mode != Questions.Mode.YOU_KEEP
        val needGuesser = g.mode != Questions.Mode.AI_KEEPS
        // This gives YOU_KEEP a guesser picker only, AI_KEEPS a keeper picker only, and AI_VS_AI
        // both. The condition holds in every mode, because no mode equals both YOU_KEEP and
        // AI_KEEPS.
        if (needKeeper || needGuesser) {
            Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The stored keeperName is shown only when an agent object is loaded. Otherwise,
                // or when the name is blank, the chip says "Pick an agent". The icon comes from
                // the first kind whose agents contain the keeper.
                if (needKeeper) Column { Text(questionsTr("Keeper"), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant); SideChip("", keeper?.let { g.keeperName }.orEmpty().ifBlank { questionsTr("Pick an agent") }, kinds.firstOrNull { keeper in it.agents }?.icon, onPickKeeper) }
                if (needGuesser) Column { Text(questionsTr("Guesser"), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant); SideChip("", guesser?.let { g.guesserName }.orEmpty().ifBlank { questionsTr("Pick an agent") }, kinds.firstOrNull { guesser in it.agents }?.icon, onPickGuesser) }
            }
        }

        // False while any needed side lacks an agent. For example, AI_VS_AI with only a keeper
        // picked keeps Start disabled.
        val ready = !((needKeeper && keeper == null) || (needGuesser && guesser == null))
        // Only in YOU_KEEP does the human hold the secret, so only then are these instructions
        // shown.
        if (g.mode == Questions.Mode.YOU_KEEP) Text(questionsTr("Think of something in the category and keep it to yourself. Answer the agent's questions with the buttons."), fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 16.dp))

        // onStart resets turns and starts the game; see the caller.
        Button(onClick = onStart, modifier = Modifier.padding(top = 20.dp).fillMaxWidth(), enabled = ready) { Text(questionsTr("Start")) }
    }
}

// Draws the reveal section: the outcome line, the secret word or its entry field,
// and the status text.
@Composable
private fun Reveal(game: QuestionsGame, onReveal: (String) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(14.dp))
            .padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val guessed = Questions.guessed(game.turns)
        // The guesser wins when guessed is true, otherwise the keeper.
        val win = questionsTr("%s wins").format(if (guessed) game.guesserShown() else game.keeperShown())
        Text(win, color = MaterialTheme.colorScheme.primary,
            fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        // Without a stored secret, a won game shows the last guess that was right.
        val secret = game.secret.ifBlank { if (guessed) game.turns.last { it.right }.text else "" }
        // The entry field appears only when nothing was stored and no turn was right, as in a lost
        // YOU_KEEP game, where Start clears the secret.
        if (secret.isNotBlank()) {
            Text(questionsTr("It was:"),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
            Text(secret, fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        } else {
            // The typed word lives only in this composition and is lost if Reveal leaves it.
            var s by remember { mutableStateOf("") }
            OutlinedTextField(s, { s = it },
                label = { Text(questionsTr("What was it?")) },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp), singleLine = true)
            // The trimmed text goes to onReveal, which the play screen saves as the secret. The
            // secret is then non-blank, so the next composition shows the word in place of this
            // field.
            Button(onClick = remember(onReveal) { { if (s.isNotBlank()) onReveal(s.trim()) } },
                modifier = Modifier.padding(top = 8.dp), enabled = s.isNotBlank()
            ) { Text(questionsTr("Reveal")) }
        }
        Text(questionsState(game),
            fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 8.dp))
    }
}

// Shows the question text and its optional reason, then the answer buttons:
// yes and no for a guess, or four choices otherwise.
@Composable
private fun YourAnswer(ask: Questions.Ask, onAnswer: (Questions.Answer) -> Unit) {
    // A guess is framed as "Is it X?" and a question is shown as written.
    Text(
        if (ask.guess) questionsTr("Is it %s?").format(ask.text) else ask.text,
        fontSize = 18.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
    )
    if (ask.why.isNotBlank()) {
        Text(
            ask.why, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
    Spacer(Modifier.height(8.dp))
    if (ask.guess) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(onClick = { onAnswer(Questions.Answer.YES) }) { Text(questionsTr("Yes")) }
            OutlinedButton(onClick = { onAnswer(Questions.Answer.NO) }) { Text(questionsTr("No")) }
        }
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // weight(1f) on each button splits the row evenly; the second row of choices does the
            // same.
            Button(onClick = { onAnswer(Questions.Answer.YES) }, modifier = Modifier.weight(1f)) {
                Text(questionsTr("Yes"))
            }
            // No uses the error colours, matching the colour answerColour gives NO turns in the
            // log.
            Button(
                onClick = { onAnswer(Questions.Answer.NO) }, modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                ),
            ) { Text(questionsTr("No")) }
        }
        Row(modifier = Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(onClick = { onAnswer(Questions.Answer.SOMETIMES) }, modifier = Modifier.weight(1f)) {
                Text(questionsTr("Sometimes"))
            }
            OutlinedButton(onClick = { onAnswer(Questions.Answer.DONT_KNOW) }, modifier = Modifier.weight(1f)) {
                Text(questionsTr("Don't know"))
            }
        }
    }
}

// Text field for the user's question, with two send buttons below it.
@Composable
private fun YourAsk(
    typed: String,
    onType: (String) -> Unit,
    onSend: (guess: Boolean) -> Unit,
) {
    // typed is owned by the caller's draft state, so the text survives recomposition and
    // pauseAndClear can put a pending question back into it.
    OutlinedTextField(
        value = typed, onValueChange = onType,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(questionsTr("A yes/no question, or your guess")) },
        singleLine = true,
    )
    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Disabled while typed is blank, including whitespace only; sends guess = false.
        Button(
            onClick = { onSend(false) },
            enabled = typed.isNotBlank(),
        ) { Text(questionsTr("Ask")) }
        // Same text, with guess = true.
        OutlinedButton(
            onClick = { onSend(true) },
            enabled = typed.isNotBlank(),
        ) { Text(questionsTr("Guess")) }
    }
}

// Picks the colour for a turn: guesses by whether they were right, answers by their value.
@Composable
private fun answerColour(t: Questions.Turn): Color {
    // A guess is coloured by right alone, and its answer value is ignored.
    if (t.guess) return if (t.right) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
    // DONT_KNOW, and any answer not listed, falls to the neutral onSurfaceVariant colour.
    return when (t.answer) {
        Questions.Answer.YES -> MaterialTheme.colorScheme.primary
        Questions.Answer.NO -> MaterialTheme.colorScheme.error
        Questions.Answer.SOMETIMES -> MaterialTheme.colorScheme.tertiary
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
}

/**
 * Play screen for one game id. The game is read from QuestionsGames once per id. Agent loading,
 * the step loop and the bottom controls all read and write the id-keyed holders below, which start
 * fresh when the id changes.
 */
@Composable
fun QuestionsScreen(id: String, onBack: () -> Unit, onNew: () -> Unit) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The helpers step, pickKeeper, pickGuesser and keepGame receive the state holders so they can update them.
    val gameState = remember(id) { mutableStateOf(QuestionsGames.get(context, id)) }
    val game by gameState
    // An id with no stored game draws nothing, not even the bar. Back still works because
    // BackHandler is registered above this return.
    val g = game ?: return
    // Unlike the id-keyed holders, kinds and problem are remembered without a key;
    // LaunchedEffect(id) loads them again for each id.
    var kinds by remember { mutableStateOf(listOf<Kind>()) }
    var problem by remember { mutableStateOf("") }
    // Agent objects for the two sides. They stay null until the agent list loads, and also when
    // the stored key matches no loaded agent.
    val keeperState = remember(id) { mutableStateOf<Agent?>(null) }
    var keeper by keeperState
    val guesserState = remember(id) { mutableStateOf<Agent?>(null) }
    var guesser by guesserState
    val pickingKeeperState = remember(id) { mutableStateOf(false) }
    var pickingKeeper by pickingKeeperState
    val pickingGuesserState = remember(id) { mutableStateOf(false) }
    var pickingGuesser by pickingGuesserState
    // The question waiting for an answer: typed by you in AI_KEEPS, produced by the guesser agent
    // otherwise.
    val pendingState = remember(id) { mutableStateOf<Questions.Ask?>(null) }
    var pending by pendingState
    // Display name of the agent whose call is in flight. While it is non-blank, step starts no
    // other call and the spinner shows.
    val thinkingState = remember(id) { mutableStateOf("") }
    val thinking by thinkingState
    // Which step's call threw. While it is set, step does nothing until Retry, Skip or Stop clears
    // it.
    val failedState = remember(id) { mutableStateOf<Step?>(null) }
    var failed by failedState
    // The error message for the failed call, written by step through its saidState parameter.
    val problemTextState = remember(id) { mutableStateOf("") }
    val problemText by problemTextState
    val pausedState = remember(id) { mutableStateOf(false) }
    var paused by pausedState
    // Your typed question in AI_KEEPS, held here so pauseAndClear can put a pending question back
    // into it.
    val draftState = remember(id) { mutableStateOf("") }
    var draft by draftState

    // Loads agents off the main thread, then matches the game's stored keys to agent objects.
    // Setting keeper and guesser changes keys of the step effect, so a started game begins moving.
    LaunchedEffect(id) {
        val loaded = withContext(Dispatchers.IO) { loadAgents(context) }
        kinds = loaded.first
        problem = loaded.second
        val all = kinds.flatMap { it.agents }
        keeper = all.firstOrNull { it.key == g.keeperKey }
        guesser = all.firstOrNull { it.key == g.guesserKey }
    }

    // Moves the game on whenever anything the next step depends on changes.
    LaunchedEffect(g.turns.size, g.started, g.secret, pending, keeper, guesser, failed, paused) {
        // After a call, step clears thinking and then usually sets the secret, pending, a new turn
        // or failed. Each of these is a key here, so the loop keeps going without thinking being a
        // key.
        step(
            context, scope, gameState, thinkingState, failedState, pausedState,
            keeperState, guesserState, pendingState, problemTextState
        )
    }

    // Choosing an agent saves it into the game and closes the sheet; dismissing only closes the
    // sheet.
    if (pickingKeeper) {
        AgentSheet(
            kinds,
            problem,
            keeper,
            { pickKeeper(keeperState, pickingKeeperState, gameState, context, it) },
            { pickingKeeper = false },
            questionsTr("Keeper")
        )
    }
    if (pickingGuesser) {
        AgentSheet(
            kinds,
            problem,
            guesser,
            { pickGuesser(guesserState, pickingGuesserState, gameState, context, it) },
            { pickingGuesser = false },
            questionsTr("Guesser")
        )
    }

    Column(Modifier.fillMaxSize()) {
        QuestionsBar(onBack) {
            if (g.over) {
                // FLAG_ACTIVITY_NEW_TASK lets startActivity run from the Context given by
                // LocalContext even when that context is not an Activity.
                IconButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, questionsShare(g))
                    context.startActivity(Intent.createChooser(send, questionsTr("Share the game")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }) { Text(questionsTr("Share")) }
            }
            TextButton(onClick = onNew) { Text(questionsTr("New game")) }
        }
        // Unstarted games show the setup form; started games show the counter, the turn log and
        // the controls.
        if (!g.started) {
            QuestionsSetup(
                g,
                kinds,
                keeper,
                guesser,
                { keepGame(context, gameState, it) },
                { pickingKeeper = true },
                { pickingGuesser = true },
                {
                    // Start clears the turns and, in YOU_KEEP, the secret, since the human keeps
                    // it unseen. Other modes keep any secret already set, and step fills a blank
                    // one with the keeper's pick.
                    keepGame(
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
            // The counter turns the error colour once Questions.left reports 3 or fewer while the
            // game is still running.
            val asked = Questions.used(g.turns)
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "$asked/${Questions.MAX}",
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
                // Shown when a side played by an agent has no loaded agent, for example when a
                // stored key is no longer found. The keeper is asked for first, then the guesser.
                if (g.mode != Questions.Mode.YOU_KEEP && keeper == null || g.mode != Questions.Mode.AI_KEEPS && guesser == null) TextButton({ if (g.mode != Questions.Mode.YOU_KEEP && keeper == null) pickingKeeper = true else pickingGuesser = true }) { Text(questionsTr("Pick an agent")) }
            }
            val scroll = rememberScrollState()
            // Scrolls to the bottom whenever a turn is added or the pending question changes, so
            // the newest entry stays visible.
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
                // The word typed into Reveal is saved as the game's secret.
                if (g.over) Reveal(g) { text -> keepGame(context, gameState, g.copy(secret = text)) }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Column(Modifier.fillMaxWidth().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                val ask = pending
                // The order decides what shows: nothing when the game is over, then the error and
                // its actions, then the spinner, then Resume, then the mode's own controls. A
                // YOU_KEEP game with no pending question, or an AI_KEEPS game with one, shows
                // nothing while it waits for the step loop.
                when {
                    g.over -> Unit
                    failed != null -> {
                        Text(problemText, color = MaterialTheme.colorScheme.error, fontSize = 14.sp, textAlign = TextAlign.Center)
                        // Clearing failed changes a key of the step effect, so the game moves on
                        // again. Skip is not offered for PICK failures.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { TextButton(onClick = { failed = null }) { Text(questionsTr("Retry")) }; if (failed != Step.PICK) TextButton({ skipTurn(ask, g, failedState, gameState, context, pendingState) }) { Text(questionsTr("Skip")) }; TextButton(onClick = { pauseAndClear(g, ask, failedState, pausedState, draftState, pendingState) }) { Text(questionsTr("Stop")) } }
                    }
                    // thinking holds the name of the agent that is working, so the name appears in
                    // the label.
                    thinking.isNotBlank() -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                        Text(questionsTr("%s is thinking…").format(thinking), fontSize = 15.sp)
                    }
                    // Clearing paused changes a key of the step effect, so play continues.
                    paused -> Button(onClick = { paused = false }) { Text(questionsTr("Resume")) }
                    // Your answer is recorded directly through answered. Clearing pending there
                    // makes step ask the guesser again.
                    g.mode == Questions.Mode.YOU_KEEP && ask != null -> YourAnswer(ask) { answered(gameState, context, pendingState, ask, it) }
                    // Sending makes the trimmed draft the pending ask and clears the draft; the
                    // step loop then gives it to the keeper. A blank draft sends nothing.
                    g.mode == Questions.Mode.AI_KEEPS && ask == null -> YourAsk(draft, { draft = it }) { guess -> val text = draft.trim(); if (text.isNotBlank()) { pending = Questions.Ask(text, guess); draft = "" } }
                    // Pause only sets paused. A call already in flight still finishes and records
                    // its result; after that, no new call starts.
                    g.mode == Questions.Mode.AI_VS_AI -> OutlinedButton(onClick = { paused = true }) { Text(questionsTr("Pause")) }
                }
            }
        }
    }
}

// Helpers that update the current game: choosing the keeper or guesser, and recording an answer.

// Sets the game and saves it.
private fun keepGame(ctx: Context, gameState: MutableState<QuestionsGame?>, updated: QuestionsGame) { gameState.value = updated; QuestionsGames.save(ctx, updated) }
// Assigns the Keeper pick; a name equal to the guesser's gets a " 2" suffix.
private fun pickKeeper(keeperState: MutableState<Agent?>, pickingKeeperState: MutableState<Boolean>, gameState: MutableState<QuestionsGame?>, ctx: Context, agent: Agent) {
    // The pick is stored both as the loaded agent and, through keepGame, as key and name in the
    // saved game. The sheet is closed first.
    keeperState.value = agent; pickingKeeperState.value = false
    // Example: the guesser is already named "Bot" and an agent named "Bot" is picked as keeper, so
    // the keeper is saved as "Bot 2" and the status lines can tell the sides apart.
    val name = if (gameState.value?.guesserName == agent.name) "${agent.name} 2" else agent.name
    // !! throws if no game is loaded. The pick sheet opens only from QuestionsScreen after its
    // null check.
    keepGame(ctx, gameState, gameState.value!!.copy(keeperKey = agent.key, keeperName = name))
}
// Assigns the Guesser pick; a name equal to the keeper's gets a " 2" suffix.
private fun pickGuesser(guesserState: MutableState<Agent?>, pickingGuesserState: MutableState<Boolean>, gameState: MutableState<QuestionsGame?>, ctx: Context, agent: Agent) {
    // Mirrors pickKeeper for the guesser side, checking against the keeper's name.
    guesserState.value = agent; pickingGuesserState.value = false
    val name = if (gameState.value?.keeperName == agent.name) "${agent.name} 2" else agent.name
    keepGame(ctx, gameState, gameState.value!!.copy(guesserKey = agent.key, guesserName = name))
}
// Records the answered question as a turn, saves the game and clears the pending question.
private fun answered(gameState: MutableState<QuestionsGame?>, ctx: Context, pendingState: MutableState<Questions.Ask?>, ask: Questions.Ask, answer: Questions.Answer) {
    // Does nothing if no game is loaded. The new turn copies the ask's text, guess flag and why,
    // together with the answer.
    val now = gameState.value ?: return
    keepGame(ctx, gameState, now.copy(
        turns = now.turns + Questions.Turn(ask.text, ask.guess, answer, ask.why),
    ))
    // Cleared after saving. The step effect then sees the new turn count with no pending ask and
    // requests the next question, unless the game is over.
    pendingState.value = null
}

// Step logic that asks the keeper and the guesser for their next turn, plus the helper
// actions behind the answer buttons.
private fun step(
    ctx: Context,
    scope: CoroutineScope,
    gameState: MutableState<QuestionsGame?>,
    thinkingState: MutableState<String>,
    failedState: MutableState<Step?>,
    pausedState: MutableState<Boolean>,
    keeperState: MutableState<Agent?>,
    guesserState: MutableState<Agent?>,
    pendingState: MutableState<Questions.Ask?>,
    saidState: MutableState<String>,
) {
    // Runs at most one phase per call, and returns at once unless a started, unfinished game is
    // idle, not failed and not paused.
    val g = gameState.value ?: return
    if (!g.started || g.over || thinkingState.value.isNotBlank() || failedState.value != null || pausedState.value) return
    val keeper = keeperState.value
    val guesser = guesserState.value
    val ask = pendingState.value
    // Phases are tried in order: secret, then question, then answer. YOU_KEEP never takes phases 1
    // or 3 because the human keeps the secret and answers. AI_KEEPS never takes phase 2 because
    // the human asks.
    when {
        // 1 · pick a secret (ai-vs-ai / you-guess)
        g.mode != Mode.YOU_KEEP && g.secret.isBlank() -> {
            // With no keeper loaded the step waits; loading or picking one changes a key and calls
            // step again.
            keeper ?: return
            // thinking is set before launching, so a recomposition during the call cannot start a
            // second one.
            thinkingState.value = g.keeperName; saidState.value = ""
            // Earlier secrets for this category are passed to pickSecret as avoid.
            val avoid = recentSecrets(ctx, g.category)
            scope.launch {
                // runCatching turns an exception from the agent call into a failure result that is
                // handled below.
                val r = withContext(Dispatchers.IO) { runCatching { Questions.pickSecret(g, avoid, keeper) } }
                thinkingState.value = ""
                // The secret is applied only if the same game is still loaded and still has no
                // secret, so a late reply never replaces one.
                r.onSuccess { s ->
                        gameState.value?.takeIf { it.id == g.id && it.secret.isBlank() }
                            ?.let { keepGame(ctx, gameState, it.copy(secret = s)) }
                    }
                    .onFailure { e -> saidState.value = plainly(e, keeper.pc.name); failedState.value = Step.PICK }
            }
        }
        // 2 · ask a question (ai-keeps has the human typing)
        ask == null && g.mode != Mode.AI_KEEPS -> {
            guesser ?: return
            thinkingState.value = g.guesserName; saidState.value = ""
            // The hint is sent only in YOU_KEEP and only when the phone language is not English,
            // compared case-insensitively. A French phone sends "French"; every other case sends
            // an empty string.
            val hint = if (g.mode == Mode.YOU_KEEP) phoneLanguage().takeUnless { it.equals("English", true) } ?: "" else ""
            val turns = g.turns
            scope.launch {
                if (g.mode == Mode.AI_VS_AI) delay(700)            // short pause between AI turns
                // turns is captured before the call so the reply can be checked against the live
                // game afterwards.
                val r = withContext(Dispatchers.IO) { runCatching { Questions.nextAsk(guesser, g, turns, hint) } }
                thinkingState.value = ""
                r.onSuccess { a -> if (gameState.value?.turns?.size == turns.size) pendingState.value = a }   // drop it if the turns changed meanwhile
                    .onFailure { e -> saidState.value = plainly(e, guesser.pc.name); failedState.value = Step.GUESS }
            }
        }
        // 3 · answer the guesser's question (the keeper)
        ask != null && g.mode != Mode.YOU_KEEP -> {
            keeper ?: return
            thinkingState.value = g.keeperName; saidState.value = ""
            // The secret is read once before launch. The keeper's answer is recorded only if
            // pending still holds the same ask, so a reply that arrives after pending has changed
            // is dropped.
            val secret = g.secret
            scope.launch {
                val r = withContext(Dispatchers.IO) { runCatching { Questions.answer(ask, secret, keeper, g) } }
                thinkingState.value = ""
                r.onSuccess { ans -> if (pendingState.value == ask) answered(gameState, ctx, pendingState, ask, ans) }
                    .onFailure { e -> saidState.value = plainly(e, keeper.pc.name); failedState.value = Step.ANSWER }
            }
        }
    }
}
/**
 * Clears the failure and records a turn for the failed step. A failed GUESS records a turn with
 * blank text and DONT_KNOW, which TurnRow shows as Skipped. Otherwise the pending ask is recorded:
 * a guess judged YES or NO by sameThing against the secret, and a question as DONT_KNOW. For PICK,
 * which has no Skip button, nothing is recorded.
 */
private fun skipTurn(
    ask: Questions.Ask?,
    g: QuestionsGame,
    failedState: MutableState<Step?>,
    gameState: MutableState<QuestionsGame?>,
    ctx: Context,
    pendingState: MutableState<Questions.Ask?>,
) {
    // failed is read before it is cleared, because clearing it is what lets step run again.
    val f = failedState.value; failedState.value = null
    when {
        f == Step.GUESS -> answered(gameState, ctx, pendingState, Questions.Ask("", false, ""), DONT_KNOW)   // couldn't decide → lose the turn
        ask != null -> answered(gameState, ctx, pendingState, ask, if (ask.guess) { if (sameThing(ask.text, g.secret)) YES else NO } else DONT_KNOW)
    }
}
/**
 * Backs out of a failure into the paused state. In AI_KEEPS the pending question goes back into
 * your draft to be edited and sent again. In other modes pending stays, and the call is made again
 * on Resume.
 */
private fun pauseAndClear(
    g: QuestionsGame,
    ask: Questions.Ask?,
    failedState: MutableState<Step?>,
    pausedState: MutableState<Boolean>,
    typedState: MutableState<String>,
    pendingState: MutableState<Questions.Ask?>,
) {
    failedState.value = null
    pausedState.value = true
    if (g.mode == Mode.AI_KEEPS && ask != null) {
        typedState.value = ask.text
        pendingState.value = null
    }
}

// Draws one numbered turn with its text, optional reason and coloured verdict.
@Composable
private fun TurnRow(n: Int, t: Questions.Turn) {
    // The number column has a minimum width, so the texts line up for one- and two-digit numbers.
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
        Text(
            "$n.",
            Modifier.widthIn(min = 30.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
        )
        Column(Modifier.weight(1f)) {
            Text(
                when {
                    // Blank text marks a turn that skipTurn recorded after a failed question.
                    t.text.isBlank() -> questionsTr("Skipped")
                    t.guess -> questionsTr("Guess: %s").format(t.text)
                    else -> t.text
                },
                fontSize = 15.sp,
                fontWeight = if (t.guess) FontWeight.SemiBold else FontWeight.Normal,
            )
            if (t.why.isNotBlank()) Text(
                t.why,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        Spacer(Modifier.width(8.dp))
        // The badge's border and text share this colour. Guesses read Right or Wrong and questions
        // show their answer label, each passed through questionsTr.
        val color = answerColour(t)
        Text(
            questionsTr(
                if (t.guess) {
                    if (t.right) "Right" else "Wrong"
                } else {
                    t.answer.label
                }
            ),
            Modifier.clip(RoundedCornerShape(8.dp))
                .border(1.dp, color, RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            color = color,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
