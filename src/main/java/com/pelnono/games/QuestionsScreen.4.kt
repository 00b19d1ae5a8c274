package com.pelnono.games

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
        // A guessed game credits the guesser; otherwise the keeper wins.
        val win = questionsTr("%s wins").format(if (guessed) game.guesserShown() else game.keeperShown())
        Text(win, color = MaterialTheme.colorScheme.primary,
            fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        // Without a stored secret, a won game shows the last guess that was right.
        val secret = game.secret.ifBlank { if (guessed) game.turns.last { it.right }.text else "" }
        if (secret.isNotBlank()) {
            Text(questionsTr("It was:"),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
            Text(secret, fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        } else {
            // This text lives only while the entry branch is composed, so it is dropped once a
            // secret appears.
            var s by remember { mutableStateOf("") }
            OutlinedTextField(s, { s = it },
                label = { Text(questionsTr("What was it?")) },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp), singleLine = true)
            // The lambda is remembered only per onReveal, yet it still sees the latest text,
            // because the delegated `s` reads its state object at click time. The blank check
            // repeats the button's enabled rule; the entry is trimmed before it is passed on.
            Button(onClick = remember(onReveal) { { if (s.isNotBlank()) onReveal(s.trim()) } },
                modifier = Modifier.padding(top = 8.dp), enabled = s.isNotBlank()
            ) { Text(questionsTr("Reveal")) }
        }
        // The status line shows under either branch.
        Text(questionsState(game),
            fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 8.dp))
    }
}
