/*
 * Lets the user choose an agent from a bottom sheet that lists each kind of agent under a header
 * that folds and unfolds, with an optional "You" row. Agent choices go out through onPick and the
 * You row through onYou, while the picked agent always comes in from the caller; the sheet holds
 * only fold, search and highlight state of its own. Kinds whose name starts with "Cursor" are
 * shown, when unfolded, through CursorFamilies. It uses cursorFamily to split model names into a
 * base model and a speed, and cursorMaker to group and order base models by maker. PickerCard,
 * TickRow and Heading give all rows a shared look.
 */
package com.pelnono.games

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Bottom sheet for picking an agent, grouped by kind; a folded kind shows only the picked agent.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentSheet(
    kinds: List<Kind>, problem: String, picked: Agent?,
    onPick: (Agent) -> Unit, onClose: () -> Unit,
    title: String = "Play against", onYou: (() -> Unit)? = null
) {
    // Dismissing the sheet and the header's close button both go to onClose; a pick only calls
    // onPick, so closing after a pick is left to the caller.
    ModalBottomSheet(onDismissRequest = onClose, containerColor = MaterialTheme.colorScheme.surface) {
        // The sheet scrolls as a whole because several kinds can be unfolded at once, and it
        // leaves 88dp of space below the navigation-bar inset.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).navigationBarsPadding().padding(bottom = 88.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
                IconButton(onClick = onClose) {
                    val c = MaterialTheme.colorScheme.onSurfaceVariant
                    // Draws the close mark as two 1.3dp diagonals from corner to corner of a 16dp
                    // square; the colour is read outside the draw block because MaterialTheme can
                    // only be read during composition.
                    Canvas(Modifier.size(16.dp)) {
                        val s = 1.3.dp.toPx()
                        drawLine(c, Offset(0f, 0f), Offset(size.width, size.height), s)
                        drawLine(c, Offset(size.width, 0f), Offset(0f, size.height), s)
                    }
                }
            }
            // The "You" row appears only when onYou is given, and it counts as ticked whenever
            // picked is null.
            if (onYou != null) Box(Modifier.padding(top = 12.dp)) {
                PickerCard {
                    TickRow("You", ticked = (picked == null), onClick = onYou)
                }
            }
            // With no kinds yet, a blank problem reads as still searching and a non-blank one is
            // shown in its place; once kinds exist, the problem moves below the list instead.
            if (kinds.isEmpty()) Text(problem.ifBlank { "Looking for your agents…" }, Modifier.padding(top = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            // Holds the names of kinds opened by hand, so every kind starts folded; because
            // entries are names, kinds sharing a name fold and unfold together.
            val unfolded = remember { mutableStateListOf<String>() }
            // Search text for the Cursor models
            var cursorFind by remember { mutableStateOf("") }
            for (k in kinds) {
                val folded = k.name !in unfolded
                // A folded kind still shows the picked agent if it belongs there, so the current
                // choice stays visible; with nothing picked, a folded kind shows only its header.
                val shown = if (folded) k.agents.filter { it == picked } else k.agents
                // Remembered per fold state and kind, so the lambda is rebuilt whenever folding
                // flips and adds or removes the right name.
                val toggle = remember(folded, k) { { if (folded) unfolded.add(k.name) else unfolded.remove(k.name); Unit } }
                Row(Modifier.padding(top = 12.dp).clip(RoundedCornerShape(10.dp)).clickable(onClick = toggle).padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(painterResource(k.icon), null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.onSurface)
                    Spacer(Modifier.width(10.dp))
                    Text(k.name.uppercase(), Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, letterSpacing = 1.5.sp)
                    Icon(Icons.Default.KeyboardArrowDown, null, Modifier.size(28.dp))
                }
                // An unfolded Cursor kind swaps the flat list for a search field and
                // CursorFamilies; while folded it falls through to the plain branch below and
                // shows only the picked agent.
                if (k.name.startsWith("Cursor") && !folded) {
                    // One cursorFind string is shared by every Cursor kind and survives folding,
                    // so reopening a kind keeps the last filter.
                    OutlinedTextField(value = cursorFind, onValueChange = { cursorFind = it },
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        placeholder = { Text("find a model…") },
                        leadingIcon = { Icon(Icons.Default.Search, null, Modifier.size(20.dp)) },
                        singleLine = true, shape = RoundedCornerShape(24.dp))
                    // Ticks are matched against picked by equality, the same test the plain rows
                    // use.
                    PickerCard { CursorFamilies(k.agents, cursorFind, { it == picked }, onPick) }
                } else if (shown.isNotEmpty()) PickerCard {
                    // Divider between rows, not before the first one
                    shown.forEachIndexed { i, a ->
                        if (i > 0) HorizontalDivider(color = MaterialTheme.colorScheme.background)
                        // A tap passes the agent straight to onPick; the tick moves only when the
                        // caller passes that agent back as picked.
                        TickRow(a.name, ticked = (a == picked), onClick = { onPick(a) })
                    }
                }
            }
            // Shown only once kinds exist, because the empty case already printed the problem
            // above the list.
            if (problem.isNotBlank() && kinds.isNotEmpty()) Text(problem, Modifier.padding(top = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}

// A picker card: a rounded column with a thin primary-coloured border.
@Composable private fun PickerCard(content: @Composable ColumnScope.() -> Unit) {
    // Clip and border use the same 16dp shape, so the surface background stays inside the rounded
    // outline.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
        .border(1.5.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surface)) {
        content()
    }
}

// A row with a tick circle at its end; the circle runs onTick (or onClick when there is none), the rest onClick.
@Composable private fun TickRow(
    text: String, bold: Boolean = false, color: Color = MaterialTheme.colorScheme.onSurface, ticked: Boolean,
    about: String = "", onTick: (() -> Unit)? = null, onClick: () -> Unit
) {
    // The whole row runs onClick, while the circle's own clickable takes taps on the circle first;
    // this lets CursorFamilies pick from the circle but only highlight from the rest of the row.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick)
        .padding(horizontal = 12.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(text, color = color, fontSize = 16.sp,
                fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            // A blank about leaves no second line under the title.
            if (about.isNotBlank()) Text(about, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        Spacer(Modifier.width(8.dp))
        // A ticked circle is filled with the primary colour and a black check; an unticked one is
        // only an outlined ring.
        Box(Modifier.size(26.dp).clip(CircleShape)
            .then(if (ticked) Modifier.background(MaterialTheme.colorScheme.primary) else Modifier.border(1.5.dp, MaterialTheme.colorScheme.onSurfaceVariant, CircleShape))
            .clickable(onClick = onTick ?: onClick),
            contentAlignment = Alignment.Center) {
            if (ticked) Icon(Icons.Default.Check, null, Modifier.size(18.dp), tint = Color.Black)
        }
    }
}

// Splits a Cursor model name into its base model and its speed/context modifier
// ("Standard" when the name has none).
fun cursorFamily(name: String): Pair<String, String> {
    // a “speed / context” token — parenthesised, or a standalone High/Medium/… / context size
    val tok = Regex("""\(([^)]*)\)|\b(Extra High|XHigh|Low|Medium|High|Max|Fast|Thinking|Non-Thinking|Reasoning|Preview)\b|\b\d+(\.\d+)?[MK]\b""", RegexOption.IGNORE_CASE)
    // Every token is removed, then spaces are collapsed and trailing separators trimmed; "GPT-5
    // High" becomes "GPT-5" and "Claude 4 Sonnet (Thinking)" becomes "Claude 4 Sonnet".
    val base = tok.replace(name, "").replace(Regex("\\s+"), " ").trim().trimEnd('-', ',', '·', ' ')
    // Speeds are the matched tokens in order, with brackets stripped and joined by spaces;
    // "(default)" and "(current, default)" are dropped, so "GPT-5 (default)" gets "Standard" and
    // shares base "GPT-5" with "GPT-5 High".
    val speed = tok.findAll(name).map { it.value.trim('(', ')', ' ') }
        .filter { it.isNotBlank() && !it.equals("default", true) && !it.equals("current, default", true) }
        .joinToString(" ")
    // A name made only of tokens, such as "Fast", keeps its whole name as base rather than an
    // empty one, so it still forms its own family.
    return (if (base.isBlank()) name else base) to speed.ifBlank { "Standard" }
}

// Which maker a Cursor base model belongs to, and that maker's place in the sort order
private fun cursorMaker(name: String): Pair<String, Int> {
    val n = name.lowercase()
    // Checks run in order and the first match wins: a name holding both "composer" and "claude"
    // counts as Cursor, and one holding "claude" and "gpt" counts as Claude.
    return when {
        n.startsWith("auto") || "composer" in n -> "Cursor" to 0
        "claude" in n                            -> "Claude" to 1
        "gpt" in n || "codex" in n           -> "GPT" to 2
        "grok" in n                              -> "Grok" to 3
        "gemini" in n                            -> "Gemini" to 4
        else                                     -> "Other" to 5
    }
}

// Cursor's model list in two columns: base models grouped by maker (narrowed by the search)
// on the left, the highlighted model's speeds on the right.
@Composable
internal fun CursorFamilies(choices: List<Agent>, query: String, isIn: (Agent) -> Boolean, onPick: (Agent) -> Unit) {
    // groupBy keeps first-appearance order, so families follow the order of choices and each one
    // holds that base's speed variants.
    val families = choices.groupBy { cursorFamily(it.name).first }
    // The search is a trimmed, case-blind substring test on the base name only; a blank query
    // keeps every base.
    val visible = families.keys.filter { query.isBlank() || it.contains(query.trim(), ignoreCase = true) }
    // by maker, non-fast models first, then by name descending
    val byMaker = compareBy<String>({ cursorMaker(it).second }, { it.lowercase().contains("fast") })
    // False sorts before true, so bases containing "fast" follow the rest of their maker;
    // descending names put "Claude 4.5 Sonnet" before "Claude 4 Sonnet" because '.' sorts after a
    // space.
    val sorted = visible.sortedWith(byMaker.thenByDescending { it.lowercase() })
    // The starting highlight is the first family, in choices order and ignoring the search, that
    // holds the picked agent; failing that, it is the first visible base, or an empty string when
    // no base is visible.
    val firstModel = families.entries.firstOrNull { (_, ag) -> ag.any(isIn) }?.key
        ?: sorted.firstOrNull() ?: ""
    // the highlighted model, whose speeds fill the right column
    val chosen = remember { mutableStateListOf(firstModel) }
    // maker sections opened by hand
    val unfolded = remember { mutableStateListOf<String>() }
    // chosen is seeded once, so later changes to firstModel don't move it; a highlight whose base
    // has left families falls back to firstModel, and an empty model leaves the speeds column
    // empty.
    val model = chosen.firstOrNull()?.takeIf { families.containsKey(it) } ?: firstModel
    val accent = MaterialTheme.colorScheme.primary
    // IntrinsicSize.Min makes the row as tall as its taller column, so the divider's fillMaxHeight
    // spans the whole list.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
        Column(Modifier.weight(1f)) {
            Heading("Models")
            // Grouping the sorted list keeps makers in rank order and each maker's bases in sort
            // order; the count shows how many bases pass the search.
            for ((name, modelRows) in sorted.groupBy { cursorMaker(it).first }) {
                // a maker stays shut unless searching, opened by hand, or holding a ticked model
                val shut = query.isBlank() && name !in unfolded &&
                    modelRows.none { m -> families[m].orEmpty().any(isIn) }
                // Tapping the header adds the maker to the hand-opened set or removes it; an
                // active search or a ticked model keeps the section open regardless.
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .clickable { if (name in unfolded) unfolded.remove(name) else unfolded.add(name) }
                    .padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(name, Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text("${modelRows.size}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    Icon(if (shut) Icons.AutoMirrored.Filled.KeyboardArrowRight else Icons.Default.KeyboardArrowDown,
                        null, Modifier.padding(start = 6.dp).size(22.dp))
                }
                if (!shut) for (m in modelRows) {
                    // The highlighted base is bold in the accent colour, and its row is ticked
                    // when any of its speeds is the picked agent.
                    val primary = m == model
                    val spds = families[m].orEmpty()
                    // Tapping the circle picks the "Standard" variant, or the first variant if
                    // none is standard; tapping the name only moves the highlight, which changes
                    // the speeds column without a pick.
                    TickRow(m, bold = primary, color = if (primary) accent else MaterialTheme.colorScheme.onSurface, ticked = spds.any(isIn),
                        onTick = { (spds.firstOrNull { cursorFamily(it.name).second == "Standard" } ?: spds.firstOrNull())?.let(onPick) },
                        onClick = { chosen.clear(); chosen.add(m) })
                }
            }
        }
        // Vertical divider between the columns, inset 8dp at top and bottom.
        Box(Modifier.padding(vertical = 8.dp).width(1.dp).fillMaxHeight().background(MaterialTheme.colorScheme.background))
        Column(Modifier.weight(1f)) {
            Heading("Speeds")
            // Lists the speeds of the highlighted base, even when the search hides that base on
            // the left; each row is labelled with cursorFamily's speed part and picks its own
            // agent.
            for (a in families[model].orEmpty())
                TickRow(cursorFamily(a.name).second, ticked = isIn(a), onClick = { onPick(a) })
        }
    }
}

// Small label above a column of rows
@Composable private fun Heading(text: String) {
    // Kept to one line with an ellipsis, so a narrow column cuts the label short instead of
    // wrapping it.
    Text(text, Modifier.padding(start = 12.dp, top = 8.dp, bottom = 2.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        maxLines = 1, overflow = TextOverflow.Ellipsis)
}
