package com.pelnono.games

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lists saved word games and lets the player open one, start a new one,
// or remove one through a confirmation dialog.
@Composable fun WordsList(onBack: () -> Unit, onOpen: (String) -> Unit) {
    BackHandler(onBack = onBack)
    val ctx = LocalContext.current
    // Read once when this screen enters composition. Deleting reloads it explicitly, but adding
    // does not, because add navigates away through onOpen.
    var games by remember { mutableStateOf(WordsGames.all(ctx)) }
    var removing by remember { mutableStateOf<WordsGame?>(null) }
    // The dialog stays up while removing is non-null. g holds the game that was tapped, so
    // confirming deletes that id even if the list changes.
    removing?.let { g ->
        AlertDialog(onDismissRequest = { removing = null }, title = { Text(tr("Delete this game?")) },
            confirmButton = { TextButton(onClick = { WordsGames.remove(ctx, g.id); games = WordsGames.all(ctx); removing = null }) { Text(tr("Delete")) } },
            dismissButton = { TextButton(onClick = { removing = null }) { Text(tr("Cancel")) } })
    }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text(tr("Words with Your Agent")) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = tr("Back")) } },
            actions = { TextButton(onClick = { onOpen(WordsGames.add(ctx)) }) { Text(tr("New game")) } },
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background))
        if (games.isEmpty()) {
            Text(tr("No games yet. Tap New game to play one of your agents."),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, modifier = Modifier.padding(20.dp))
        }
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
            games.forEach { g ->
                val who = g.agentName.ifBlank { tr("no one yet") }
                // If both the name and the key are blank, first is blank and the labels below fall
                // back to "You"/"Your turn"/"Against" wording.
                val first = g.firstName.ifBlank { g.firstKey }
                val state = when {
                    // On a finished game, myScore belongs to first and theirScore to the agent.
                    // Equal scores count as a draw.
                    g.over -> when { g.myScore > g.theirScore -> if (first.isBlank()) tr("You won") else String.format(tr("%s won"), first); g.myScore < g.theirScore -> String.format(tr("%s won"), who); else -> tr("A draw") }
                    // A game with no agent chosen shows this prompt instead of whose turn it is.
                    g.agentKey.isBlank() -> tr("Pick an agent")
                    g.myTurn -> if (first.isBlank()) tr("Your turn") else String.format(tr("%s to play"), first)
                    else -> String.format(tr("%s to play"), who)
                }
                // Clipping comes before background so the corners are rounded. Clickable comes
                // before the inner padding so the padded area also opens the game.
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surfaceVariant).clickable { onOpen(g.id) }.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    WordsMark(30.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(if (first.isBlank()) String.format(tr("Against %s"), who) else String.format(tr("%s vs %s"), first, who), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("$state · ${g.myScore}–${g.theirScore}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
                    // This only asks for confirmation. The actual removal happens in the dialog
                    // above.
                    TextButton(onClick = { removing = g }) { Text(tr("Delete")) } }
            } }
    }
}
