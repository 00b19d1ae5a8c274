/*
 * Runs the word game's screens: a list of saved games, and a game screen where the person, or an
 * agent in seat 1, plays against an agent in seat 2 on a Words.N by Words.N board. WordsScreen
 * keeps the game in a MutableState. keepGame replaces that state and saves it on every move or
 * seat change. A LaunchedEffect calls agentTurn whenever the turn, the seats, the word-list
 * readiness or the pause flag change. agentTurn then runs agentPlay off the main thread, which
 * prompts the agent's chat-completions endpoint and checks its answer with the game's parse and
 * check. The person's own tiles go through tapSquare into a tray that is checked on each
 * recomposition until Play commits it, and nothing is checked or played until ensureDict has
 * finished.
 */
package com.pelnono.games

import android.content.Context
import androidx.compose.ui.graphics.Color
import com.pelnono.suite.HttpProblem
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.runtime.MutableState
import com.pelnono.suite.plainly
import com.pelnono.suite.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path

// ------------------------------------------------------------------ agent play

private suspend fun ensureDict(ctx: Context) = withContext(Dispatchers.IO) {
    // Reads the bundled word list only when Dict.ready is false, so later calls return without
    // touching the asset. It runs on the IO dispatcher because opening and reading the asset
    // blocks.
    if (!Dict.ready) ctx.assets.open("enable.txt").use { Dict.load(it) }
}

/** Ask an agent for its move through the chat-completions endpoint on its PC, non-streaming. */
private fun agentPlay(agent: Agent, g: WordsGame, first: Boolean = false, tries: Int = 3): Pair<Play?, String> {
    // `first` picks which rack and score count as the agent's in the prompt.
    val rack = if (first) g.mine else g.theirs
    // The same `first` flag decides which score the prompt calls the agent's own, so a seat-1
    // agent sees myScore as "your score".
    val itsScore = if (first) g.myScore else g.theirScore
    val otherScore = if (first) g.theirScore else g.myScore
    // These candidate plays are listed in the prompt with their scores, and the agent is asked to
    // answer with one of them.
    val options = g.plays(rack)
    // No play at all: swap if the bag still holds 7 tiles, else pass.
    if (options.isEmpty()) return null to (if (g.bag.length >= 7) "SWAP" else "PASS")
    // Renders the board as text, one line per row: the 1-based row number padded to two
    // characters, then every cell character separated by spaces. For example, the first row starts
    // with " 1 " followed by its N cells.
    val board = (0 until Words.N).joinToString("\n") { r ->
        (r + 1).toString().padStart(2) + " " +
        (0 until Words.N).joinToString(" ") { c -> g.board[r * Words.N + c].toString() }
    }
    // Feedback on the previous failed answer, sent along with the next try.
    var note = ""
    // Each try is a fresh one-shot request with no chat history, and only `note` tells the agent
    // what went wrong last time. A non-2xx status throws at once instead of using up a try.
    for (i in 0 until tries) {
        val prompt =
            "We are playing a crossword tile game (the rules of Scrabble, ENABLE word list). " +
            "Your score $itsScore, mine $otherScore, ${g.bag.length} tiles left in the bag.\n" +
            "Board (columns A to O, rows 1 to 15; small letters are blanks):\n    " +
            ('A'..'O').joinToString(" ") + "\n$board\n" +
            "Your rack: ${rack.map { if (it == '?') "blank" else it.toString() }.joinToString(" ")}\n" +
            "Your best plays, with their scores:\n" + options.joinToString("\n") { "${it.describe(g.board)} (${it.score})" } + "\n" +
            note + "Reply with your play only, written exactly like the list (for example: QUIZ at H8 across), and nothing else."
        // With stream set to false the endpoint answers in one JSON body, and agent.id is sent as
        // the model name.
        val body = JSONObject().put("model", agent.id).put("stream", false)
            .put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", "You are a strong word game player. Answer with one play and nothing else."))
                .put(JSONObject().put("role", "user").put("content", prompt)))
        // trimEnd('/') stops a base address that ends in a slash from producing a double slash
        // before chat/completions.
        val url = URL(agent.pc.link.base.trimEnd('/') + "/chat/completions")
        val c = url.openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer " + agent.pc.link.key)
        // When the link has no device id, a fixed one is sent instead, so the header is never
        // blank.
        c.setRequestProperty("X-Ember-Device", agent.pc.link.device.ifBlank { "ember-games" })
        c.setRequestProperty("X-Ember-Device-Name", "Ember Games")
        c.setRequestProperty("Content-Type", "application/json")
        // Allows 20 seconds to connect but up to 5 minutes to read, since the agent may think for
        // a long time before answering.
        c.connectTimeout = 20000; c.readTimeout = 300000; c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = c.responseCode
        // On a non-2xx status the error body is read for an error.message field. If the body is
        // absent or has another shape, runCatching yields null and HttpProblem carries only the
        // code.
        if (code !in 200..299) {
            val err = c.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
            throw HttpProblem(code, runCatching { JSONObject(err).getJSONObject("error").getString("message") }.getOrNull())
        }
        val text = c.inputStream.bufferedReader().use { it.readText() }
        // Takes the first choice's message content. A missing level anywhere gives an empty
        // string, which parse then rejects and which becomes the next try's note.
        val said = JSONObject(text).optJSONArray("choices")?.optJSONObject(0)
            ?.optJSONObject("message")?.optString("content") ?: ""
        val play = g.parse(said, rack)
        if (play != null) {
            // A parsed play can still break the rules, so check runs too. Its failure message is
            // fed into the next prompt. On success the checked play is returned with an empty
            // note.
            g.check(play).onSuccess { return it to "" }.onFailure { note = "Your last answer didn't work: ${it.message} " }
        } else {
            // The reply is cut to 80 characters so a rambling answer does not bloat the next
            // prompt.
            note = "Your last answer (\"${said.take(80)}\") wasn't a play from the list. "
        }
    }
    // Once every try has failed, this throws. agentTurn catches the exception and shows it as a
    // comment with a Continue button.
    throw Exception(tr("%s didn't give a valid play after %d tries.").format(agent.name, tries))
}

// ------------------------------------------------------------------ UI atoms

private val TILE = Color(0xFFF1D9A7)

// The panel look of the Float-sized mark, rack tile and board below.
private val WordsAccent = Color(0xFFF2B544)
private val WordsPanel = Color(0xFF1E2633)
private val WordsEdge = Color(0xFF34425A)
private val WordsCell = Color(0xFF273142)
private val WordsInk = Color(0xFFE7EEF8)
private val WordsInkDim = Color(0xFF8D99AB)
// A board mark that is no letter; it is drawn as a star.
private const val PEN = '*'

/** A seat's chip: its number, the player's icon and name; tapping it picks who plays there. */
@Composable
fun SideChip(badge: String, name: String, icon: Int?, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the ripple follow the
    // rounded shape. The padding after clickable makes the padded area part of the tap target.
    Row(Modifier.clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant)
        .clickable(onClick = onClick).padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // A blank badge shows no number.
        if (badge.isNotEmpty()) {
            Box(Modifier.size(18.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary),
                contentAlignment = Alignment.Center) {
                Text(badge, color = MaterialTheme.colorScheme.onPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(4.dp))
        }
        if (icon != null) {
            Icon(painterResource(icon), null, Modifier.size(16.dp))
            Spacer(Modifier.width(4.dp))
        }
        // The name is capped at 96 dp and one line, so a long agent name cannot push the other
        // chip and actions out of the top bar.
        Text(name, Modifier.widthIn(max = 96.dp), fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        Icon(Icons.Filled.ArrowDropDown, null, tint = MaterialTheme.colorScheme.primary)
    }
}

// Lists saved word games and lets the player open one, start a new one,
// or remove one through a confirmation dialog.
@Composable fun WordsList(onBack: () -> Unit, onSelect: (String) -> Unit) {
    // System back goes to the same onBack as the arrow in the app bar.
    BackHandler(onBack = onBack)
    val ctx = LocalContext.current
    // Read once when this screen enters composition. Deleting reloads it explicitly, but adding
    // does not, because add navigates away through onSelect.
    var games by remember { mutableStateOf(WordsGames.all(ctx)) }
    var removing by remember { mutableStateOf<WordsGame?>(null) }
    // This dialog exists only while a game is marked for removal. Confirming removes it, reloads
    // the list and clears the mark, and dismissing only clears the mark.
    removing?.let { g ->
        AlertDialog(onDismissRequest = { removing = null }, title = { Text(tr("Delete this game?")) },
            confirmButton = { TextButton(onClick = { WordsGames.remove(ctx, g.id); games = WordsGames.all(ctx); removing = null }) { Text(tr("Delete")) } },
            dismissButton = { TextButton(onClick = { removing = null }) { Text(tr("Cancel")) } })
    }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text(tr("Words with Your Agent")) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = tr("Back")) } },
            actions = { TextButton(onClick = { onSelect(WordsGames.add(ctx)) }) { Text(tr("New game")) } },
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background))
        // The hint shows above an empty scroll column, so the layout stays the same once games
        // exist.
        if (games.isEmpty()) {
            Text(tr("No games yet. Tap New game to play one of your agents."),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, modifier = Modifier.padding(20.dp))
        }
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
            games.forEach { g ->
                val who = g.agentName.ifBlank { tr("no one yet") }
                // first is seat 1's display name, falling back to its key. Blank means the person
                // sits in seat 1.
                val first = g.firstName.ifBlank { g.firstKey }
                // First match wins: a finished game names the winner by score, a game with no
                // agent asks for one, otherwise it shows whose turn it is. For example, a finished
                // game at 310 to 298 with no seat-1 agent reads "You won".
                val state = when {
                    g.over -> when { g.myScore > g.theirScore -> if (first.isBlank()) tr("You won") else String.format(tr("%s won"), first); g.myScore < g.theirScore -> String.format(tr("%s won"), who); else -> tr("A draw") }
                    g.agentKey.isBlank() -> tr("Pick an agent")
                    g.myTurn -> if (first.isBlank()) tr("Your turn") else String.format(tr("%s to play"), first)
                    else -> String.format(tr("%s to play"), who)
                }
                // The whole row opens the game. The Delete button inside it takes its own tap and
                // only arms the confirmation dialog.
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surfaceVariant).clickable { onSelect(g.id) }.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    WordsMark(30.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(if (first.isBlank()) String.format(tr("Against %s"), who) else String.format(tr("%s vs %s"), first, who), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("$state · ${g.myScore}–${g.theirScore}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
                    TextButton(onClick = { removing = g }) { Text(tr("Delete")) } }
            } }
    }
}

/** Turn the engine's English error messages into the active language. */
private fun wordsError(msg: String): String {
    // Messages that embed the offending words are matched by pattern, so the translated template
    // still gets the words. For example, "QX isn't in the word list." becomes the translated "%s
    // isn't in the word list." with QX filled in. Any other message is translated as a whole.
    Regex("^(.+) isn't in the word list\\.$").matchEntire(msg)?.let {
        return String.format(tr("%s isn't in the word list."), it.groupValues[1])
    }
    Regex("^(.+) aren't in the word list\\.$").matchEntire(msg)?.let {
        return String.format(tr("%s aren't in the word list."), it.groupValues[1])
    }
    return tr(msg)
}

/**
 * Only the literal "You" is translated. Agent names pass through unchanged.
 */
private fun logLineWho(w: String) = if (w == "You") tr("You") else w

private fun logLine(line: String): String {
    Regex("^(.+) passed$").matchEntire(line)?.let {
        return String.format(tr("%s passed"), logLineWho(it.groupValues[1]))
    }
    // The pattern accepts both "tile" and "tiles", and the count then picks the singular or plural
    // template. For example, "You swapped 3 tiles" gives n = 3 and the plural form.
    Regex("^(.+) swapped (\\d+) tiles?$").matchEntire(line)?.let {
        val n = it.groupValues[2].toInt()
        return if (n == 1) String.format(tr("%s swapped 1 tile"), logLineWho(it.groupValues[1]))
        else String.format(tr("%s swapped %d tiles"), logLineWho(it.groupValues[1]), n)
    }
    // Lines of the form "You: ..." start with an untranslated "You", so swap it out.
    if (line.startsWith("You: ")) return tr("You") + line.removePrefix("You")
    // Any other log line, such as an agent's played word, is shown as stored.
    return line
}

@Composable
fun WordsMark(size: Dp) {
    // The corner radius is a sixth of the size and the letter 55% of it, so the mark scales as one
    // piece. At 30 dp the corners are 5 dp and the text about 16.5 sp.
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size / 6)).background(TILE),
        contentAlignment = Alignment.Center
    ) {
        Text("W", color = Color(0xFF2B2118), fontSize = (size.value * 0.55f).sp, fontWeight = FontWeight.Bold)
    }
}

// --- screen --------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WordsScreen(id: String, onBack: () -> Unit, onNew: () -> Unit) {
    BackHandler(onBack = onBack)
    val ctx = LocalContext.current

    // Keyed on id, so opening another game reads it fresh. The state itself is handed to keepGame and
    // agentTurn so they can replace the game.
    val gameState = remember(id) { mutableStateOf(WordsGames.get(ctx, id)) }
    val game by gameState
    // When no game is stored under id, the screen shows nothing beyond its back handling.
    val g = game ?: return

    // These states are keyed on id, so switching games resets them. The MutableState objects
    // themselves are handed to helper functions that read and write them outside composition.
    val agentState = remember(id) { mutableStateOf<Agent?>(null) }
    var agent by agentState
    val agentFirstState = remember(id) { mutableStateOf<Agent?>(null) }
    var agentFirst by agentFirstState
    val choosingFirstState = remember(id) { mutableStateOf(false) }
    var choosingFirst by choosingFirstState
    val pausedState = remember(id) { mutableStateOf(false) }
    var paused by pausedState
    // agents and agentError are not keyed on id. The load effect below refills them for every game
    // opened.
    var agents by remember { mutableStateOf(emptyList<Kind>()) }
    var agentError by remember { mutableStateOf("") }
    val choosingState = remember(id) { mutableStateOf(false) }
    var choosing by choosingState
    val thinkingState = remember(id) { mutableStateOf(false) }
    val thinking by thinkingState
    val commentState = remember(id) { mutableStateOf("") }
    var comment by commentState
    // Seeded from Dict.ready, so a word list that is already loaded skips the "getting ready"
    // status.
    val readyState = remember { mutableStateOf(Dict.ready) }
    var ready by readyState
    val scope = rememberCoroutineScope()

    // The order matters. The word list loads first and ready flips, then the agents load. Setting
    // agent and agentFirst afterwards changes the keys of the turn effect below, which can start
    // an agent move. The agent sheet opens on its own only when the saved game has no agent key at
    // all.
    LaunchedEffect(id) {
        ensureDict(ctx)
        ready = true
        val loaded = withContext(Dispatchers.IO) { loadAgents(ctx) }
        agents = loaded.first
        agentError = loaded.second
        // Saved keys are matched against every kind's agents. A key that no longer matches
        // anything leaves the seat null.
        agent = loaded.first.flatMap { it.agents }.firstOrNull { it.key == g.agentKey }
        agentFirst = g.firstKey.takeIf { it.isNotBlank() }
            ?.let { key -> loaded.first.flatMap { it.agents }.firstOrNull { it.key == key } }
        if (agent == null && g.agentKey.isBlank()) {
            choosing = true
        }
    }

    // hand the move to the agent whenever the turn, the players or the pause change.
    LaunchedEffect(g.myTurn, agent, agentFirst, ready, paused) {
        // agentTurn reads the states themselves, not the values captured here. It returns at once
        // when the player whose turn it is is the person.
        agentTurn(
            scope, gameState, agentFirstState, agentState, thinkingState, readyState, pausedState,
            commentState, ctx
        )
    }

    // tiles laid this turn, by board square.
    val tray = remember(id) { mutableStateMapOf<Int, Placed>() }
    // holding is the rack index of the tile picked up, or -1 for none. blanking is the board
    // square waiting for a blank's letter, or -1 for none.
    val holdingState = remember(id) { mutableStateOf(-1) }
    var holding by holdingState
    val blankingState = remember(id) { mutableStateOf(-1) }
    var blanking by blankingState
    var exchanging by remember(id) { mutableStateOf(false) }

    // rack order, kept apart from the tiles themselves; Shuffle only re-orders this.
    var rack by remember(id) { mutableStateOf(g.mine.indices.toList()) }
    // When the rack length changes after a move or swap, the order list is rebuilt, which drops
    // any shuffle. Otherwise it could hold indices past the end of the rack.
    if (rack.size != g.mine.length) rack = g.mine.indices.toList()

    // rack positions the pending tiles came from, each rack tile used up once;
    // a blank on the board matches a '?' in the rack.
    val byRack = remember(tray.toMap(), g.mine) {
        // Each tray tile claims the first unclaimed rack index with the same letter. For example,
        // rack "AAB?" with a tray holding A and a blank E yields {0, 3}, and those two tiles
        // disappear from the rack row. Keying on tray.toMap() recomputes this whenever the tray
        // changes.
        val pool = g.mine.withIndex().toMutableList()
        tray.values.mapNotNull { t ->
            val want = if (t.blank) '?' else t.letter
            pool.firstOrNull { it.value == want }?.also { pool.remove(it) }?.index
        }.toSet()
    }
    // Checked on every recomposition while tiles are down and the word list is ready. null means
    // there is nothing to check yet.
    val pendingWord = if (tray.isNotEmpty() && ready) g.check(tray.values.toList()) else null

    // The seat-1 sheet also offers clearing, which gives seat 1 back to the person.
    if (choosingFirst) AgentSheet(
        agents, agentError, agentFirst, { pickFirstAgent(g, agentFirstState, choosingFirstState, ctx, gameState, it) }, { choosingFirst = false }, "Player 1"
    ) { clearFirstAgent(g, agentFirstState, choosingFirstState, ctx, gameState) }
    // The seat-2 sheet has no clear action, so once picked, the opponent can only be replaced.
    if (choosing) AgentSheet(
        agents, agentError, agent, { pickAgent(g, agentState, choosingState, ctx, gameState, it) }, { choosing = false }
    )
    // This is the picker for a blank's letter. Choosing a letter lays the blank on the stored
    // square as a blank Placed and drops the held tile. Dismissing leaves the square empty and
    // keeps the tile held.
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
    // picked holds rack indices, not letters, so two equal letters can be chosen separately. Swap
    // clears the pending tray and passes the chosen letters to passed.
    if (exchanging) {
        // This remember lives only while the dialog is shown, so each opening starts with nothing
        // picked.
        val picked = remember { mutableStateListOf<Int>() }
        AlertDialog(
            onDismissRequest = { exchanging = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        tray.clear(); holding = -1
                        keepGame(ctx, gameState, g.passed("You", picked.map { g.mine[it] }.joinToString("")))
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

        // Prefers the loaded agent's name, then the saved name, then a generic label.
        val opponent = agent?.name ?: g.agentName.ifBlank { tr("Agent") }
        val firstName = agentFirst?.name ?: tr("You")
        // The first matching case wins. Not-ready and game-over outrank everything, and an error
        // comment outranks the turn text. The person's own hints come last and apply only when
        // they hold seat 1 on their turn.
        val status = when {
            !ready -> "Getting the word list ready…"
            g.over -> tr("%s, %d to %d.").format(
                when {
                    g.myScore > g.theirScore ->
                        if (agentFirst == null) tr("You won") else tr("%s won").format(firstName)
                    // This is reached only when myScore is not greater, so >= here means the
                    // scores are equal.
                    g.myScore >= g.theirScore -> tr("A draw")
                    else -> tr("%s won").format(opponent)
                },
                g.myScore, g.theirScore
            )
            agent == null -> "Pick who you're playing against."
            paused -> "Paused."
            // myTurn means seat 1's turn, whoever sits there, so the thinking name follows the
            // seat.
            thinking -> tr("%s is thinking…").format(if (g.myTurn) firstName else opponent)
            comment.isNotBlank() -> comment
            !g.myTurn -> tr("%s's turn.").format(opponent)
            agentFirst != null -> tr("%s's turn.").format(firstName)
            pendingWord == null -> "Your turn. Pick a tile, then a square."
            // A failed check shows the engine's reason, translated through wordsError.
            pendingWord.isFailure -> wordsError(pendingWord.exceptionOrNull()?.message ?: "That doesn't work.")
            else -> pendingWord.getOrThrow().let { tr("%s: %d points").format(it.words.joinToString(", "), it.score) }
        }

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Seat 1 is in bold while it is their turn, and seat 2 the same below. Neither is bold
            // once the game is over.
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

        // Built as a lambda so the same controls can sit beside the board or below it.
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
                // Pause appears only when agents fill both seats, where moves would otherwise keep
                // coming on their own.
                OutlinedButton(onClick = { paused = !paused }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                    Text(if (paused) "Resume" else "Pause")
                }
            }
            if (comment.isNotBlank() && !thinking && !g.over) {
                // Continue calls agentTurn directly, because clearing the comment changes none of
                // the turn effect's keys and so would never retry the failed move.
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
                // Tiles already in the tray are hidden, and indices from a stale order list are
                // skipped.
                rack.forEach { letterIdx ->
                    if (letterIdx in byRack || letterIdx >= g.mine.length) return@forEach
                    Box(Modifier.padding(horizontal = 3.dp), contentAlignment = Alignment.TopStart) {
                        val letter = g.mine[letterIdx]
                        // Tapping the held tile again puts it down.
                        RackTile(letter, holding == letterIdx, 42.dp) {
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
                // Commits only a play that passed check. It clears the tray and the held tile
                // before saving the game that played returns.
                Button(
                    onClick = {
                        pendingWord?.getOrNull()?.let { play ->
                            tray.clear(); holding = -1; keepGame(ctx, gameState, g.played(play, "You"))
                        }
                    },
                    enabled = canReach && pendingWord?.isSuccess == true
                ) { Text("Play") }
                // Clear only empties the tray, and the tiles reappear in the rack through byRack.
                OutlinedButton(onClick = { tray.clear(); holding = -1 }, enabled = tray.isNotEmpty()) {
                    Text("Clear")
                }
                // Shuffle permutes the order list only, so tile indices and byRack stay valid.
                OutlinedButton(onClick = { rack = rack.shuffled() }) { Text("Shuffle") }
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally)
            ) {
                // A swap needs at least 7 tiles in the bag, the same rule agentPlay applies before
                // answering SWAP.
                TextButton(
                    onClick = { exchanging = true },
                    enabled = canReach && g.bag.length >= 7
                ) { Text("Swap") }
                // Passing also drops any tiles laid this turn.
                TextButton(
                    onClick = { tray.clear(); holding = -1; keepGame(ctx, gameState, g.passed("You")) },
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
            // Landscape: the board is at most 60% of the width and no taller than the space, less
            // 12 dp for its padding. For example, 800 by 400 dp gives min(400, 480) − 12 = 388 dp.
            val w = maxWidth
            val h = maxHeight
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
                // Portrait: the board is capped at 62% of the height. For example, 400 by 700 dp
                // gives min(400, 434) − 12 = 388 dp.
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

/**
 * Sets the state first, then saves, so the screen and storage hold the same game. Every move and
 * seat change in this screen goes through here.
 */
private fun keepGame(ctx: Context, gameState: MutableState<WordsGame?>, game: WordsGame) {
    gameState.value = game; WordsGames.save(ctx, game)
}

/**
 * Starts one agent move when the current turn belongs to an agent: seat 1's agent when myTurn,
 * otherwise seat 2's. It does nothing with no agent in seat 2, the game over, a move already
 * running, the word list not loaded, or the game paused.
 */
private fun agentTurn(
    scope: CoroutineScope,
    gameState: MutableState<WordsGame?>,
    firstState: MutableState<Agent?>,
    agentState: MutableState<Agent?>,
    thinkingState: MutableState<Boolean>,
    readyState: MutableState<Boolean>,
    pausedState: MutableState<Boolean>,
    commentState: MutableState<String>,
    ctx: Context,
) {
    val now = gameState.value ?: return
    val a = (if (now.myTurn) firstState.value else agentState.value) ?: return
    if (agentState.value == null || now.over || thinkingState.value
            || !readyState.value || pausedState.value) return
    // thinking is set before launching, so a second call from the effect or from Continue returns
    // early instead of sending a parallel request. The old comment is cleared for the new attempt.
    thinkingState.value = true; commentState.value = ""
    // watching is true only when an agent sits in seat 1, so the person never waits the extra beat
    // on their own games.
    val watching = firstState.value != null
    scope.launch {
        // In a watch-match pace the turns (a beat before each move) so it reads.
        if (watching) delay(700)
        // runCatching turns a throw from agentPlay into a result, so the thinking flag is still
        // cleared afterwards.
        val r = withContext(Dispatchers.IO) {
            // Passing now.myTurn as `first` makes agentPlay use seat 1's rack and score when seat
            // 1 is moving.
            runCatching { agentPlay(a, now, now.myTurn) }
        }
        // The thinking flag drops before the result is applied, whether the move succeeded or
        // failed.
        thinkingState.value = false
        r.onSuccess { (move, note) ->
            val cur = gameState.value
            val by = a.name   // whoever actually moved, not "the agent"
            // Only when the game is still on the turn this came from.
            if (cur != null && (cur.updated == now.updated
                    || cur.json().toString() == now.json().toString())) {
                // The move is applied to `now`, the game it was computed for. A swap gives up the
                // first min(7, rack length) tiles of the mover's rack, so a 5-tile rack swaps all
                // 5. Any other answer without a play is a pass.
                keepGame(ctx, gameState,
                    if (move != null) now.played(move, by)
                    else if (note == "SWAP") now.passed(
                        by,
                        (if (now.myTurn) now.mine else now.theirs)
                            .take(minOf(7, (if (now.myTurn) now.mine else now.theirs).length))
                    ) else now.passed(by)
                )
            }
        }
        // Errors, including the no-valid-play exception, become the comment shown in red with
        // Continue. plainly is given the PC's name for its message.
        r.exceptionOrNull()?.let { commentState.value = plainly(it, a.pc.name) }
    }
}

/**
 * Lays or lifts the person's tiles. It ignores taps unless it is the person's own turn in seat 1
 * and no move is running.
 */
private fun tapSquare(g: WordsGame, pending: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, Placed>,
    firstState: MutableState<Agent?>, thinkingState: MutableState<Boolean>,
    pickedState: MutableState<Int>, blankSqState: MutableState<Int>,
    sq: Int) {
    if (!g.myTurn || firstState.value != null || g.over || thinkingState.value) return
    // Tapping a pending tile lifts it back into the rack, whether or not a tile is held.
    if (pending.containsKey(sq)) { pending.remove(sq); return }
    // Only an empty square, shown as '.', accepts a tile, and only while one is held.
    if (g.board[sq] != '.' || pickedState.value < 0) return
    val letter = g.mine[pickedState.value]
    // A blank tile first needs its letter chosen for this square
    if (letter == '?') blankSqState.value = sq
    else { pending[sq] = Placed(sq, letter, false); pickedState.value = -1 }
}

// ---- pick which agent plays first and which plays along ----

private fun pickFirstAgent(g: WordsGame, firstState: MutableState<Agent?>,
    pickingFirstState: MutableState<Boolean>, ctx: Context,
    gameState: MutableState<WordsGame?>, a: Agent) {
    // Sets the live seat before saving, so the turn effect sees the new player and may start its
    // move.
    firstState.value = a; pickingFirstState.value = false
    keepGame(ctx, gameState, g.copy(firstKey = a.key, firstName = a.name))
}

private fun clearFirstAgent(g: WordsGame, firstState: MutableState<Agent?>,
    pickingFirstState: MutableState<Boolean>, ctx: Context,
    gameState: MutableState<WordsGame?>) {
    // Blanks the saved key and name, and the game then treats seat 1 as the person again.
    firstState.value = null; pickingFirstState.value = false
    keepGame(ctx, gameState, g.copy(firstKey = "", firstName = ""))
}

private fun pickAgent(g: WordsGame, agentState: MutableState<Agent?>,
    pickingState: MutableState<Boolean>, ctx: Context,
    gameState: MutableState<WordsGame?>, a: Agent) {
    // The chosen agent's key and name are saved with the game, so the list screen can show the
    // name without loading agents.
    agentState.value = a; pickingState.value = false
    keepGame(ctx, gameState, g.copy(agentKey = a.key, agentName = a.name))
}

@Composable
private fun RackTile(t: Char, on: Boolean, size: Dp, onTap: () -> Unit) {
    // The held tile turns orange. A blank ('?') shows neither a letter nor a point value.
    Box(Modifier.size(size).clip(RoundedCornerShape(6.dp))
        .background(if (on) Color(0xFFFFB74D) else TILE).clickable(onClick = onTap),
        contentAlignment = Alignment.Center) {
        Text(if (t == '?') "" else t.toString(), color = Color(0xFF2B2118),
            fontSize = (size.value * 0.5f).sp, fontWeight = FontWeight.Bold)
        if (t != '?') Text(Words.value(t).toString(), color = Color(0xFF2B2118),
            fontSize = (size.value * 0.24f).sp,
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 3.dp, bottom = 1.dp))
    }
}

@Composable
private fun WordsBoard(
    board: CharArray,
    pending: Map<Int, Placed>,
    size: androidx.compose.ui.unit.Dp,
    modifier: Modifier,
    onTap: (Int) -> Unit,
) {
    // Each cell is the board size over N. For 15 cells on a 388 dp board that is about 25.9 dp.
    val cell = size / Words.N
    Column(modifier = modifier.size(size).background(Color(0xFF3A3A3A))) {
        for (r in 0 until Words.N) {
            Row {
                for (c in 0 until Words.N) {
                    val sq = r * Words.N + c
                    val p = pending[sq]
                    // '.' marks an empty square. Any other character is a committed tile.
                    val tile: Char? = if (board[sq] == '.') null else board[sq]
                    // Pending tiles outrank committed ones, which outrank the premium colour of an
                    // empty square.
                    val bg = when {
                        p != null -> Color(0xFFFFD27F)
                        tile != null -> TILE
                        else -> when (Words.PREMIUM[sq]) {
                            'D' -> Color(0xFFE8A3A0)
                            'T' -> Color(0xFFC0392B)
                            'd' -> Color(0xFF9CC6E8)
                            't' -> Color(0xFF2E6DB4)
                            else -> Color(0xFF1F6F4A)
                        }
                    }
                    Box(
                        Modifier
                            .size(cell).padding(0.5.dp).background(bg)
                            .clickable { onTap(sq) },
                        contentAlignment = Alignment.Center,
                    ) {
                        val letter = when {
                            p != null -> p.letter
                            tile != null -> tile.uppercaseChar()
                            else -> null
                        }
                        val blank = when {
                            p != null -> p.blank
                            // A lowercase board letter is a blank. It is drawn uppercase in a
                            // darker colour and without a point value.
                            tile != null -> tile.isLowerCase()
                            else -> false
                        }
                        if (letter != null) {
                            Text(letter.toString(),
                                color = if (blank) Color(0xFF8A5A00) else Color(0xFF2B2118),
                                fontSize = (cell.value * 0.55f).sp, fontWeight = FontWeight.Bold)
                            if (!blank) {
                                Text(Words.value(letter).toString(),
                                    color = Color(0xFF2B2118),
                                    fontSize = (cell.value * 0.26f).sp,
                                    modifier = Modifier.align(Alignment.BottomEnd).padding(end = 1.dp))
                            }
                        } else {
                            // The centre square shows a star instead of DW, and plain squares get
                            // no label.
                            val lab = when (Words.PREMIUM[sq]) {
                                'D' -> if (sq == Words.CENTER) "★" else "DW"
                                'T' -> "TW"; 'd' -> "DL"; 't' -> "TL"; else -> ""
                            }
                            if (lab.isNotEmpty())
                                Text(lab, color = Color.White.copy(alpha = 0.9f),
                                    fontSize = (cell.value * 0.30f).sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Every coordinate is a fraction of the canvas width, so the drawing scales with size. It relies
 * on the square canvas that size.dp gives on both sides. The layers are a shadow, a cool square,
 * an overlapping warm square, an ink outline and a faint dot.
 */
@Composable fun WordsMark(size: Float) { Canvas(Modifier.size(size.dp)) {
    val w = this.size.width
    val ink = Color(0xFFE7EEF8); val warm = WordsAccent; val cool = Color(0xFF6FA8FF)
    drawRoundRect(Color.Black.copy(0.45f), topLeft = Offset(w*0.07f, w*0.11f), size = Size(w*0.66f, w*0.66f), cornerRadius = CornerRadius(w*0.16f))
    drawRoundRect(cool, topLeft = Offset(w*0.08f, w*0.08f), size = Size(w*0.66f, w*0.66f), cornerRadius = CornerRadius(w*0.16f))
    drawRoundRect(warm, topLeft = Offset(w*0.26f, w*0.26f), size = Size(w*0.66f, w*0.66f), cornerRadius = CornerRadius(w*0.18f))
    // A closed eight-point outline filled with ink over the warm square.
    val p = Path().apply {
        moveTo(w*0.36f, w*0.74f); lineTo(w*0.52f, w*0.36f); lineTo(w*0.6f, w*0.36f)
        lineTo(w*0.76f, w*0.74f); lineTo(w*0.68f, w*0.74f); lineTo(w*0.64f, w*0.62f)
        lineTo(w*0.48f, w*0.62f); lineTo(w*0.44f, w*0.74f); close()
    }
    drawPath(p, ink)
    drawCircle(ink.copy(0.28f), radius = w*0.08f, center = Offset(w*0.7f, w*0.7f))
}}

/**
 * The held tile is dimmed and loses its click, so it cannot be tapped again while held. '_' is
 * always drawn dim.
 */
@Composable private fun RackTile(t: Char, on: Boolean, size: Float, onTap: () -> Unit) {
    Surface(color = if (on) Color(0x1AF2B544) else WordsPanel, shape = RoundedCornerShape(10.dp), shadowElevation = if (on) 1.dp else 3.dp,
        border = BorderStroke(1.dp, if (on) WordsAccent.copy(0.7f) else WordsEdge),
        modifier = Modifier.size(size.dp).then(if (on) Modifier else Modifier.clickable { onTap() })) {
        Box(contentAlignment = Alignment.Center) {
            Text(t.toString(), fontWeight = FontWeight.Bold, fontSize = (size * 0.52f).sp, color = if (t == '_') WordsInkDim else if (on) WordsInkDim else WordsInk)
        }
    }
}

/**
 * Here size is the side of each cell in dp, not of the whole board. The board's extent comes from
 * N cells plus the 7 dp padding.
 */
@Composable private fun WordsBoard(board: CharArray, pending: Map<Int, Placed>, size: Float, modifier: Modifier, onTap: (Int) -> Unit) {
    Surface(shape = RoundedCornerShape(14.dp), color = WordsPanel, tonalElevation = 2.dp, shadowElevation = 4.dp, modifier = modifier) {
        Box(contentAlignment = Alignment.Center) {
            Column(Modifier.padding(7.dp)) {
                for (r in 0 until Words.N) Row {
                    for (c in 0 until Words.N) {
                        // Row-major index, so the board must hold at least Words.N * Words.N entries.
                        val sq = r * Words.N + c
                        // A tile placed this turn shows over the committed board letter
                        val cell = pending[sq]?.letter ?: board[sq]
                        Box(Modifier.size(size.dp).padding(0.5.dp)
                                .background(if (pending[sq]?.blank == true) WordsAccent.copy(0.22f) else WordsCell)
                                .clickable { onTap(sq) },
                            contentAlignment = Alignment.Center) {
                            // PEN squares show a sparkle glyph instead of a letter, in the accent
                            // colour while pending.
                            if (cell == PEN) Text("✦", fontSize = (size * 0.3f).sp, color = if (pending.containsKey(sq)) WordsAccent else WordsInkDim)
                            else if (cell != '.') {
                                // Letters laid this turn are drawn in the accent colour, and
                                // committed ones in the normal ink.
                                val placedNow = pending.containsKey(sq)
                                Text(cell.toString(), fontSize = (size * 0.55f).sp, fontWeight = FontWeight.Bold,
                                    color = if (placedNow) WordsAccent else WordsInk)
                            }
                        }
                    }
                }
            }
        }
    }
}
