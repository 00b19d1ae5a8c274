package com.pelnono.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shows the question text and its optional reason, then the answer buttons:
// yes and no for a guess, or four choices otherwise.
@Composable
private fun YourAnswer(ask: Questions.Ask, onAnswer: (Questions.Answer) -> Unit) {
    // Translation happens before format, so each translated template must keep its %s placeholder
    // or the guessed text never appears.
    Text(
        if (ask.guess) questionsTr("Is it %s?").format(ask.text) else ask.text,
        fontSize = 18.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
    )
    // A blank reason is skipped so that no empty line adds height above the buttons.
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
            // Equal weights split the row evenly between the two buttons; the guess row above
            // keeps each button at its own width.
            Button(onClick = { onAnswer(Questions.Answer.YES) }, modifier = Modifier.weight(1f)) {
                Text(questionsTr("Yes"))
            }
            // The error colours set No apart from the filled Yes beside it.
            Button(
                onClick = { onAnswer(Questions.Answer.NO) }, modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                ),
            ) { Text(questionsTr("No")) }
        }
        // The top padding keeps this second row from touching the first.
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
