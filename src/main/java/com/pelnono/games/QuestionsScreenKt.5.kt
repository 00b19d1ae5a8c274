package com.pelnono.games

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.isBlank

// Draws one numbered turn with its text, optional reason and coloured verdict.
@Composable
private fun TurnRow(n: Int, t: Questions.Turn) {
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
                    // Blank text is checked before the guess flag, so a blank guess shows
                    // "Skipped" rather than an empty "Guess:" line.
                    t.text.isBlank() -> questionsTr("Skipped")
                    // The template is translated before formatting, so every translation must keep
                    // exactly one %s.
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
        // One colour drives both the border and the text, so the badge stays consistent.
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
