package com.pelnono.games

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnono.suite.tr

/** The launcher's list of the five games; onSelect gets the game's route name. */
@Composable
fun Home(onSelect: (String) -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        Image(painterResource(R.drawable.ic_games_logo), null, Modifier.padding(8.dp).size(40.dp))
        HomeRow(tr("Ember Games · Chess"), { onSelect("chess") }) { PieceImage('N', Modifier.size(30.dp)) }
        HomeRow(tr("Words with Your Agent"), { onSelect("words") }) { WordsMark(30.dp) }
        HomeRow(pokerTr("Ember Games · Poker"), { onSelect("poker") }) {
            Text(Card(14, 0).suitMark, fontSize = 24.sp) }
        HomeRow(diceTr("Bluff Dice"), { onSelect("dice") }) { DiceMark(30.dp) }
        HomeRow(questionsTr("20 Questions"), { onSelect("questions") }) { QuestionsMark(30.dp) }
    }
}

@Composable
private fun HomeRow(title: String, onClick: () -> Unit, mark: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(14.dp))
        .background(MaterialTheme.colorScheme.surfaceVariant).clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) { mark() }
        Spacer(Modifier.width(12.dp))
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
