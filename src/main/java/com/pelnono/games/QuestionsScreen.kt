package com.pelnono.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import java.util.Locale

private fun phoneLanguage(): String =
    Locale.getDefault().getDisplayLanguage(Locale.ENGLISH)

/**
 * Branch order matters: a finished game counts as guessed before it can count as kept secret, and
 * an unstarted game shows nothing else.
 */
private fun questionsState(g: QuestionsGame): String = when {
    !g.started -> questionsTr("Not started")
    // With a blank secret, the name comes from the last turn marked right, and `last` throws if no
    // turn is. A null `solvedIn` shows as 0.
    g.over && Questions.guessed(g.turns) ->
        String.format(
            questionsTr("%s guessed '%s' in %d questions"),
            g.guesserShown(),
            g.secret.ifBlank { g.turns.last { it.right }.text },
            Questions.solvedIn(g.turns) ?: 0
        )
    g.over ->
        if (g.secret.isBlank()) String.format(questionsTr("%s kept it secret through 20 questions"), g.keeperShown())
        else String.format(questionsTr("%s kept '%s' secret through 20 questions"), g.keeperShown(), g.secret)
    else -> String.format(questionsTr("%d of 20 questions used"), Questions.used(g.turns))
}

private fun questionsShare(g: QuestionsGame): String =
    questionsTr("20 Questions") + " · " + questionsTr(g.category.label) + "\n" +
    questionsState(g) + "\n\n" + "Nimbus Play · nimbusplay.example"

@Composable
fun QuestionsMark(size: Dp) {
    // Corners round at a sixth of the side, so a 48.dp mark gets 8.dp corners.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(size / 6))
            .background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center
    ) {
        // The glyph is 62% of the side, so a 40.dp mark draws it at 24.8.sp.
        Text(
            text = "?",
            color = MaterialTheme.colorScheme.onPrimary,
            fontSize = (size.value * 0.62f).sp, fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun QuestionsBar(onBack: () -> Unit, actions: @Composable RowScope.() -> Unit) {
    // Zero insets mean the bar adds no status-bar padding of its own.
    TopAppBar(
        title = { Text(questionsTr("20 Questions")) },
        navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, questionsTr("Back")) } },
        actions = actions,
        windowInsets = WindowInsets(0, 0, 0, 0),
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
    )
}
