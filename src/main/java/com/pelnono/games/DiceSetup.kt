/*
 * Builds the setup screen for a dice match as a stateless composable. Each edit creates a new
 * DiceGame with copy and passes it to onChange, so the caller owns the game and must recompose
 * with the new value. A local picking flag opens AgentSheet, and the agent picked there is
 * appended as a player, with distinctName making its name unique. The mode radio rows, the player
 * list, the onesWild switch and the Play button all read their state from g.
 */
package com.pelnono.games

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A display name that isn't already in use - "Claude", then "Claude 2", "Claude 3"... */
fun distinctName(name: String, taken: List<String>): String {
    // A free name is returned unchanged, and suffixes start at 2. With taken = ["Claude", "Claude
    // 2"] the loop skips 2 and returns "Claude 3". An empty taken list always returns name as it
    // is.
    if (name !in taken) return name
    var n = 2
    while ("$name $n" in taken) n++
    return "$name $n"
}

/**
 * Setup screen for a dice match. The same AI can be added more than once;
 * each copy gets a distinct name, e.g. "Claude" and "Claude 2".
 */
@Composable
fun DiceSetup(
    g: DiceGame, kinds: List<Kind>, problem: String,
    onChange: (DiceGame) -> Unit, onStart: () -> Unit
) {
    // Only whether the agent sheet is open is kept locally, and it survives recomposition;
    // everything else comes from g.
    var picking by remember { mutableStateOf(false) }
    val you = g.players.any { it.human }
    // The AIs keep their order, so switching mode rebuilds the list as an optional human first
    // plus the same AIs. Choosing the mode that is already selected rebuilds the same list, so the
    // human never appears twice.
    val ais = g.players.filterNot { it.human }

    // Puts the human player in front of the AIs, or leaves only the AIs.
    fun withYou(on: Boolean) =
        onChange(g.copy(players = (if (on) listOf(DicePlayer("You", "")) else emptyList()) + ais))

    if (picking) {
        // The pick callback closes the sheet before adding the player, and the second lambda only
        // closes it.
        AgentSheet(kinds, problem, null, { a ->
            picking = false
            // The cap of six is checked again here, matching the upper end of the range that
            // enables Play.
            if (g.players.size < 6)
                // The new name is checked against every current name, including the human's, so an
                // agent named "You" would become "You 2".
                onChange(g.copy(players = g.players + DicePlayer(distinctName(a.name, g.players.map { it.name }), a.key)))
        }, { picking = false }, diceTr("Add an AI"))
    }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
        Text(diceTr("Players"), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        // The row and its RadioButton both call withYou, so a tap on either the label or the
        // button switches mode.
        Row(modifier = Modifier.fillMaxWidth()
            .selectable(selected = you, onClick = { withYou(true) }).padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) { RadioButton(selected = you, onClick = { withYou(true) }); Text(diceTr("You vs AIs"), fontSize = 16.sp) }
        Row(modifier = Modifier.fillMaxWidth()
            .selectable(selected = !you, onClick = { withYou(false) }).padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) { RadioButton(selected = !you, onClick = { withYou(false) }); Text(diceTr("AIs only"), fontSize = 16.sp) }

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        g.players.forEachIndexed { idx, p ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The icon comes from the first Kind that has an agent with this player's key.
                // DiceMark is shown when there is no such kind or that kind has no icon.
                val k = kinds.firstOrNull { x -> x.agents.any { it.key == p.key } }
                k?.icon?.let { Icon(painterResource(it), null, modifier = Modifier.size(20.dp)) }
                    ?: DiceMark(20.dp)
                Spacer(Modifier.width(12.dp))
                Text(diceName(p.name), modifier = Modifier.weight(1f), fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
                // Players are removed by list index. Only AI rows get this button, so the human
                // leaves the list only through the mode toggle.
                if (!p.human) IconButton({
                    onChange(g.copy(players = g.players.filterIndexed { i, _ -> i != idx }))
                }) { Icon(Icons.Default.Remove, null, Modifier.size(16.dp)) }
            }
        }
        if (g.players.size < 6) TextButton({ picking = true }) {
            Icon(Icons.Default.Add, null, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp)); Text(diceTr("Add an AI"))
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        // A tap anywhere on the row flips onesWild, while the Switch sets it to the value it
        // reports.
        Row(modifier = Modifier.fillMaxWidth().clickable { onChange(g.copy(onesWild = !g.onesWild)) }.padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(diceTr("1s count as any face"), modifier = Modifier.weight(1f), fontSize = 16.sp)
            Switch(g.onesWild, { onChange(g.copy(onesWild = it)) })
        }

        Spacer(Modifier.height(16.dp))
        // You plus one AI gives two players, which is enough. In AIs-only mode two AIs are needed,
        // which is why the hint text depends on you.
        val ready = g.players.size in 2..6
        if (!ready) Text(
            diceTr(if (you) "Add at least one AI." else "Add at least two AIs."),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp,
            modifier = Modifier.padding(bottom = 8.dp))
        // onStart takes no arguments, so the caller starts from the game it last received through
        // onChange.
        Button(onStart, enabled = ready, modifier = Modifier.fillMaxWidth()) {
            Text(diceTr("Play"))
        }
    }
}
