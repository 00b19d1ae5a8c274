package com.pelnono.games

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own: every edit hands a copy of g to onChange, and the caller decides
 * whether to keep it.
 */
@Composable
private fun QuestionsSetup(
    g: QuestionsGame, kinds: List<Kind>, keeper: Agent?, guesser: Agent?,
    onChange: (QuestionsGame) -> Unit, onPickKeeper: () -> Unit, onPickGuesser: () -> Unit, onStart: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text(questionsTr("Who plays"), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
        listOf(
            Questions.Mode.YOU_KEEP to "You keep a secret, an agent guesses",
            Questions.Mode.AI_KEEPS to "An agent keeps a secret, you guess",
            Questions.Mode.AI_VS_AI to "One agent keeps, another guesses: you watch",
        ).forEach { (m, label) ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { onChange(g.copy(mode = m)) }.padding(vertical = 4.dp)) {
                // The row's click and the radio's click set the same mode, so a tap anywhere on
                // the row selects it.
                RadioButton(selected = g.mode == m, onClick = { onChange(g.copy(mode = m)) }); Text(questionsTr(label), fontSize = 15.sp)
            }
        }
        Text(questionsTr("Category"), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Questions.Category.entries.forEach { c ->
                FilterChip(selected = g.category == c, onClick = { onChange(g.copy(category = c)) }, label = { Text(questionsTr(c.label)) })
            }
        }

        // Who keeps / who guesses: only the sides that are an agent (not you) need picking.
        val needKeeper = g.mode != Questions.Mode.YOU_KEEP
        // In AI_VS_AI both flags are true, so both pickers show.
        val needGuesser = g.mode != Questions.Mode.AI_KEEPS
        if (needKeeper || needGuesser) {
            Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The name shows only once an agent is picked, so a stale keeperName never appears
                // without one; a blank name also falls back to the prompt. The icon comes from the
                // first kind whose agents include this keeper.
                if (needKeeper) Column { Text(questionsTr("Keeper"), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant); SideChip("", keeper?.let { g.keeperName }.orEmpty().ifBlank { questionsTr("Pick an agent") }, kinds.firstOrNull { keeper in it.agents }?.icon, onPickKeeper) }
                if (needGuesser) Column { Text(questionsTr("Guesser"), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant); SideChip("", guesser?.let { g.guesserName }.orEmpty().ifBlank { questionsTr("Pick an agent") }, kinds.firstOrNull { guesser in it.agents }?.icon, onPickGuesser) }
            }
        }

        // Start stays disabled until every side that needs an agent has one: YOU_KEEP needs only a
        // guesser, AI_KEEPS only a keeper, and AI_VS_AI both.
        val ready = !((needKeeper && keeper == null) || (needGuesser && guesser == null))
        if (g.mode == Questions.Mode.YOU_KEEP) Text(questionsTr("Think of something in the category and keep it to yourself. Answer the agent's questions with the buttons."), fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 16.dp))

        Button(onClick = onStart, modifier = Modifier.padding(top = 20.dp).fillMaxWidth(), enabled = ready) { Text(questionsTr("Start")) }
    }
}
