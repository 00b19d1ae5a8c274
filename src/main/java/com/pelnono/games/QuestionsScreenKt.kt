package com.pelnono.games

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Picks the colour for a turn: guesses by whether they were right, answers by their value.
@Composable
private fun answerColour(t: Questions.Turn): Color {
    // A guess turn is coloured by right alone; its answer is never read.
    if (t.guess) return if (t.right) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
    // Any answer other than YES, NO or SOMETIMES falls back to onSurfaceVariant.
    return when (t.answer) {
        Questions.Answer.YES -> MaterialTheme.colorScheme.primary
        Questions.Answer.NO -> MaterialTheme.colorScheme.error
        Questions.Answer.SOMETIMES -> MaterialTheme.colorScheme.tertiary
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
}
