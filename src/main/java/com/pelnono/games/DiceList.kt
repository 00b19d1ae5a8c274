/*
 * Draws dice faces on a Canvas and shows the list of saved dice games built from them. DiceList
 * reads the games from DiceGames into Compose state and draws one row per game: a die mark, the
 * player names and a status line. Tapping a row calls onSelect with that game's id. Removal goes
 * through a confirm dialog driven by the removing state; on confirm the store is changed first and
 * then the list is read again. diceSeconds turns a millisecond duration into short text.
 */
package com.pelnono.games

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Dice pips as fractional positions on a face. */
private val PIPS = mapOf(
    1 to listOf(0.5f to 0.5f),
    2 to listOf(0.27f to 0.27f, 0.73f to 0.73f),
    3 to listOf(0.27f to 0.27f, 0.5f to 0.5f, 0.73f to 0.73f),
    4 to listOf(0.27f to 0.27f, 0.73f to 0.27f, 0.27f to 0.73f, 0.73f to 0.73f),
    5 to listOf(0.27f to 0.27f, 0.73f to 0.27f, 0.5f to 0.5f, 0.27f to 0.73f, 0.73f to 0.73f),
    6 to listOf(
        0.27f to 0.25f, 0.73f to 0.25f,
        0.27f to 0.5f, 0.73f to 0.5f,
        0.27f to 0.75f, 0.73f to 0.75f
    ),
)

/**
 * A die face drawn with pips. [face] 0 shows a bare die;
 * 1..6 are pip counts. [lit] highlights the die, [faded] dims it.
 */
@Composable
fun DieFace(
    face: Int,
    size: Dp,
    modifier: Modifier = Modifier,
    lit: Boolean = false,
    faded: Boolean = false,
) {
    val c = MaterialTheme.colorScheme
    // Lit is checked first, so a lit bare die still fills with primary rather than surfaceVariant.
    val fill = when {
        lit -> c.primary
        face == 0 -> c.surfaceVariant
        else -> c.surface
    }
    val pip = if (lit) c.onPrimary else c.onSurface
    val edge = if (lit) c.primary else c.outline
    Canvas(modifier.size(size)) {
        // Sizes scale with the smaller side, so a non-square canvas keeps corners that fit both
        // sides; at 30dp the corner radius is 5.4dp.
        val r = CornerRadius(this.size.minDimension * 0.18f)
        // Faded only lowers alpha, and every draw call below takes this value, so all parts of a
        // faded die draw at 35%.
        val a = if (faded) 0.35f else 1f
        drawRoundRect(fill, cornerRadius = r, alpha = a)
        // The outline is inset by 2.5% and sized to 95%, and its 5% stroke is centred on that
        // path, so on a square canvas the stroke's outer half ends exactly at the canvas edge.
        drawRoundRect(
            edge, topLeft = Offset(this.size.minDimension * 0.025f,
                this.size.minDimension * 0.025f),
            size = Size(this.size.width * 0.95f, this.size.height * 0.95f),
            cornerRadius = r, style = Stroke(this.size.minDimension * 0.05f), alpha = a
        )
        // Pip radius is 9% of the smaller side, which is 2.7dp on a 30dp die.
        val pipRadius = this.size.minDimension * 0.09f
        if (face == 0) {
            // Bare die: a single centre pip marks the spot.
            drawCircle(c.outline, radius = this.size.minDimension * 0.08f, alpha = a)
        } else {
            // PIPS has no entry for faces outside 1..6, so such a face draws an empty die instead
            // of failing.
            for ((px, py) in PIPS[face].orEmpty()) {
                // Pip offsets are fractions of width and height, so face 5 at 30dp puts its centre
                // pip at 15dp and its corner pips at about 8.1dp and 21.9dp.
                drawCircle(
                    pip, radius = pipRadius,
                    center = Offset(this.size.width * px, this.size.height * py),
                    alpha = a
                )
            }
        }
    }
}

/** A five-pip die used as a mark. */
@Composable
fun DiceMark(size: Dp) = DieFace(5, size)

/**
 * Lists saved games, opens one on tap or creates one via New game, and deletes one only after the
 * user confirms; system back calls onBack.
 */
@Composable
fun DiceList(onBack: () -> Unit, onSelect: (String) -> Unit) {
    BackHandler(onBack = onBack)
    val ctx = LocalContext.current
    // Games are read here and read again only after a removal; New game hands the new id to onSelect
    // without refreshing this list.
    var games by remember { mutableStateOf(DiceGames.all(ctx)) }
    // A non-null value shows the dialog; dismiss, Cancel and confirm all set it back to null.
    var removing by remember { mutableStateOf<DiceGame?>(null) }

    removing?.let { g ->
        AlertDialog(
            onDismissRequest = { removing = null },
            title = { dTr("Remove this game?") },
            confirmButton = {
                TextButton(onClick = {
                    DiceGames.remove(ctx, g.id)
                    games = DiceGames.all(ctx)
                    removing = null
                }) { dTr("Remove") }
            },
            dismissButton = { TextButton(onClick = { removing = null }) { dTr("Cancel") } },
        )
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            navigationIcon = { IconButton(onBack) { AppIcon("back", "Back", 18) } },
            actions = { TextButton(onClick = { onSelect(DiceGames.add(ctx)) }) { dTr("New game") } },
            title = { dTr("Dice") },
            windowInsets = WindowInsets(0),
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.background
            ),
        )
        // The empty message sits above the scroll column, which then has no rows.
        if (games.isEmpty()) {
            Text(
                diceTr("No games yet. Tap New game to start one."),
                modifier = Modifier.padding(20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp
            )
        }
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)
        ) {
            for (g in games) {
                // With no players the joined string is blank, so the title falls back to the New
                // game label.
                val names = g.players.joinToString(" · ") { diceName(it.name) }
                // Status is chosen in order: not started, then a winner, then the round and whose
                // turn it is. Both winner and turn are indexes into players, so round 3 with turn
                // 1 reads "Round 3 · <second player> to play".
                val state = when {
                    !g.started -> diceTr("Not started")
                    g.winner != null -> diceTr("%s wins!").format(diceName(g.players[g.winner!!].name))
                    else -> "${diceTr("Round %d").format(g.round)} · " +
                            diceTr("%s to play").format(diceName(g.players[g.turn].name))
                }
                // The whole row opens the game, while the delete button inside it handles its own
                // click.
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .clickable { onSelect(g.id) }.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(Modifier.padding(end = 12.dp)) { DiceMark(30.dp) }
                    // Weight 1 gives the text all the space between the mark and the delete
                    // button, and long name lists are cut to one line with an ellipsis.
                    Column(Modifier.weight(1f)) {
                        Text(names.ifBlank { diceTr("New game") }, fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                        Text(state, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // This only marks the game for the dialog; nothing is deleted until the user
                    // confirms.
                    TextButton(onClick = { removing = g }) {
                        Icon(Icons.Outlined.Delete, null, Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
}

/** A title or button text from the dice tables. */
@Composable
fun dTr(text: String) = Text(diceTr(text))

/** One of the app's icons by name ("back", "share"), [size] in dp. */
@Composable
fun AppIcon(name: String, description: String?, size: Int) = Icon(
    if (name == "share") Icons.Default.Share else Icons.AutoMirrored.Filled.ArrowBack,
    description?.let { diceTr(it) }, Modifier.size(size.dp),
)

/** Formats a duration in ms as seconds, or minutes and seconds ("1m 23s"); at least 1s. */
fun diceSeconds(ms: Long): String {
    // Integer division drops the remainder before the floor of 1, so both 0 ms and 999 ms give
    // "1s", and 59999 ms gives "59s".
    val s = (ms / 1000).coerceAtLeast(1)
    // 83000 ms is 83 s, shown as "1m 23s"; there is no hour unit, so 3600 s shows as "60m 0s".
    return if (s < 60) "${s}s" else "${s / 60}m ${s % 60}s"
}
