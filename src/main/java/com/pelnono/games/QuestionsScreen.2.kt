package com.pelnono.games

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Whether persisted games mention [agentId]. */
fun questionsAgentInUse(context: Context, agentId: String): Boolean =
    QuestionsGames.all(context).any { it.keeperId == agentId || it.guesserId == agentId }

@Composable
fun QuestionsList(onBack: () -> Unit, onOpen: (String) -> Unit) {
    // The system back gesture calls the same onBack as the bar.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // The list is read from storage once per composition. After that, only the delete action
    // reloads it.
    var games by remember { mutableStateOf(QuestionsGames.all(context)) }
    var confirmDelete by remember { mutableStateOf<QuestionsGame?>(null) }

    // A non-null confirmDelete shows the dialog. Confirming removes the game, then reloads the
    // list so the rows and the scoreboard match storage.
    confirmDelete?.let { g ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text("Delete game?") },
            confirmButton = {
                TextButton(onClick = {
                    QuestionsGames.remove(context, g.id)
                    games = QuestionsGames.all(context)
                    confirmDelete = null
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("Cancel") } },
        )
    }

    Column(Modifier.fillMaxSize()) {
        QuestionsBar(onBack = onBack) {
            // The game is created and stored before navigating, so onOpen always gets an id that
            // exists.
            TextButton(onClick = {
                val id = QuestionsGames.add(context)
                onOpen(id)
            }) { Text("New game") }
        }
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp),
        ) {
            if (games.isEmpty()) {
                Text(
                    questionsTr("No games yet. Tap New game to play one of your agents."),
                    Modifier.padding(20.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                )
            }

            // Per guesser: finished games solved out of played, plus the average question count.
            val board = remember(games) {
                // Only finished games count, grouped by the guesser's shown name, so agents shown
                // under the same name share one row. A game counts as solved when solvedIn returns
                // a number. Example: three finished games, two solved in 5 and 8 questions, gives
                // "2/3 · 6 questions on average", because 6.5 is truncated by toInt to fit the %d
                // format.
                games.filter { it.over }.groupBy { it.guesserShown() }.map { (who, finished) ->
                    val solved = finished.mapNotNull { Questions.solvedIn(it.turns) }
                    // With no solved games the average suffix is left off, since average() of an
                    // empty list is NaN.
                    val average = if (solved.isEmpty()) "" else " · " +
                        questionsTr("%d questions on average").format(solved.average().toInt())
                    "$who ${solved.size}/${finished.size}$average"
                }
            }
            // The scoreboard appears only once at least one game has finished.
            if (board.isNotEmpty()) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .border(1.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(14.dp))
                        .padding(14.dp),
                ) {
                    Text(
                        questionsTr("Scoreboard"),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    board.forEach { Text(it, Modifier.padding(top = 4.dp), fontSize = 15.sp) }
                }
            }

            games.forEach { g ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .clickable { onOpen(g.id) }
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    QuestionsMark(30.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            if (g.started) {
                                // Only started games show the keeper, guesser and category; others
                                // are labelled as new.
                                questionsTr("%s keeps, %s guesses").format(g.keeperShown(), g.guesserShown()) +
                                    " · " + questionsTr(g.category.label)
                            } else questionsTr("New game"),
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 16.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            questionsState(g),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Deleting only sets the pending game; the dialog does the removal.
                    TextButton(onClick = { confirmDelete = g }) { Text("✕") }
                }
            }
        }
    }
}
