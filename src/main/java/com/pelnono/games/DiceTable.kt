/*
 * Compose views for a dice bidding game that read everything from a DiceGame and report player
 * actions only through the onBid, onChallenge and onNext callbacks. A screen can stack player
 * rows, the current bid, the picker for the acting player, a reveal card for a finished round and
 * a log grouped by round. The picker holds its own count and face, which reset whenever the round
 * or the number of recorded moves changes. Dice are drawn with DieFace, where a face of 0 hides
 * the value and the lit flag marks dice that count.
 */
package com.pelnono.games

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Draw one player's row: name, dice, and how long they took to move. */
@Composable
fun DicePlayerRow(g: DiceGame, i: Int, faceUp: Boolean, icon: Int?) {
    val p = g.players[i]
    // Outline in primary only while the game has started, is not over and it is this index's turn,
    // so before the start or after the end no row is highlighted.
    val current = g.started && !g.over && g.turn == i
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(12.dp))
        .border(1.dp, if (current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(12.dp))
        .padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // With no icon resource id the row falls back to DiceMark at the same 18dp size.
        if (icon != null) Icon(painterResource(icon), null, Modifier.size(18.dp)) else DiceMark(18.dp)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(diceName(p.name), fontWeight = FontWeight.SemiBold, fontSize = 15.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Time and invalid tries are each included only when above zero and joined with a dot,
            // so took > 0 and wrong = 2 gives "<time> · Invalid tries: 2". Any invalid try turns
            // the whole line the error color.
            val took = g.thinking(i)
            val info = listOfNotNull(
                if (took > 0) diceSeconds(took) else null,
                if (p.wrong > 0) diceTr("Invalid tries: %d").format(p.wrong) else null)
            if (info.isNotEmpty()) Text(info.joinToString(" · "), fontSize = 12.sp,
                color = if (p.wrong > 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // An empty dice list stands for a player with no dice left, shown as "Out" instead of
        // faces.
        if (p.dice.isEmpty()) Text(diceTr("Out"), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        else Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            // When faceUp is false each die is drawn with face 0, so the count of dice stays
            // visible but not their values.
            for (d in p.dice) DieFace(if (faceUp) d else 0, 20.dp)
        }
    }
}

/** The bid everyone is facing, big and simple. */
@Composable
fun DiceCurrentBid(g: DiceGame) {
    val bid = g.current
    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            if (bid == null) diceTr("No bid yet") else diceTr("Current bid"),
            fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (bid != null) {
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${bid.qty} ×", fontSize = 40.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(10.dp))
                DieFace(bid.face, 46.dp)
            }
            // The bidder's name appears only when bidder is non-null, and it is used as an index
            // into players.
            g.bidder?.let {
                Text(diceName(g.players[it].name), fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** Bid builder for the acting player: a count and a face, chosen with big buttons. */
@Composable
fun DiceBidPicker(g: DiceGame, onBid: (Bid) -> Unit, onChallenge: () -> Unit) {
    // The picker starts at the lowest bid the game offers, or at Bid(g.total, 6) when lowest()
    // returns null, which is a count equal to g.total with face 6.
    val base = g.lowest() ?: Bid(g.total, 6)
    // Keying remember on round and moves.size resets count and face to base after every recorded
    // move or new round. Without these keys, the previous turn's choice would carry over.
    var qty by remember(g.round, g.moves.size) { mutableIntStateOf(base.qty) }
    var face by remember(g.round, g.moves.size) { mutableIntStateOf(base.face) }
    val bid = Bid(qty, face)
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(diceTr("How many"), fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(8.dp))
            // The minus button stops at 1 and the plus button stops at g.total. With a total of
            // 10, reaching 10 disables plus.
            IconButton(onClick = { qty-- }, enabled = qty > 1) { Icon(Icons.Default.Remove, null) }
            Text("$qty", fontSize = 26.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center, modifier = Modifier.widthIn(min = 40.dp))
            IconButton(onClick = { qty++ }, enabled = qty < g.total) { Icon(Icons.Default.Add, null) }
        }
        Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            for (f in 1..6) {
                // Faces not allowed at the chosen count are faded but stay clickable. The selected
                // face is never faded, so an illegal choice shows through the Bid button being
                // disabled instead.
                val ok = g.allowed(Bid(qty, f))
                DieFace(f, 40.dp, Modifier.clip(RoundedCornerShape(8.dp)).clickable { face = f },
                    lit = f == face, faded = !ok && f != face)
            }
        }
        Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top) {
            // The bid is sent only when g.allowed accepts the exact count and face now selected.
            Button(onClick = { onBid(bid) }, enabled = g.allowed(bid)) {
                Text(diceTr("Bid") + "  " + bid.shown())
            }
            // Calling a bluff needs a bid on the table, so it is disabled while current is null.
            OutlinedButton(onClick = onChallenge, enabled = g.current != null) {
                Text(diceTr("Call bluff"))
            }
        }
    }
}

/** The reveal of a finished round: every cup and what the count was. */
@Composable
fun DiceRevealCard(g: DiceGame, r: DiceReveal, onNext: (() -> Unit)?) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(14.dp))
        .border(1.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(14.dp)).padding(12.dp)) {
        Text(diceTr("Round %d").format(r.round), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.primary)
        Text(revealLine(g, r), fontSize = 15.sp, modifier = Modifier.padding(vertical = 4.dp))
        // Hands are matched to players by index, and empty hands are skipped so players who are
        // out get no row.
        r.hands.forEachIndexed { i, hand ->
            if (hand.isEmpty()) return@forEachIndexed
            Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                // getOrNull covers a hand index with no matching player by showing an empty name.
                Text(diceName(g.players.getOrNull(i)?.name ?: ""), fontSize = 13.sp,
                    modifier = Modifier.width(110.dp), maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                    for (d in hand) {
                        // A die counts when it shows the bid face, or when ones are wild, it shows
                        // 1 and the bid face is not 1. For a bid on 4s with ones wild, the hand
                        // [1, 4, 6] lights 1 and 4, and for a bid on 1s only the 1s light.
                        val counted = d == r.bid.face || (g.onesWild && r.bid.face != 1 && d == 1)
                        DieFace(d, 22.dp, lit = counted)
                    }
                }
            }
        }
        // The Next round button appears only when a handler is passed.
        onNext?.let { Button(it, modifier = Modifier.align(Alignment.End).padding(top = 6.dp)) {
            Icon(Icons.Default.PlayArrow, null); Spacer(Modifier.width(4.dp)); Text(diceTr("Next round"))
        } }
    }
}

/** The game log, newest round first, each with its reveal and moves. */
@Composable
fun DiceLog(g: DiceGame) {
    // Show the current round first, then earlier ones.
    for (roundNo in g.round downTo 1) {
        // Rounds are walked from g.round down to 1, and a round with no moves is skipped entirely,
        // including any reveal stored for it.
        val roundMoves = g.moves.filter { it.round == roundNo }
        if (roundMoves.isEmpty()) continue
        Text(diceTr("Round %d").format(roundNo), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(top = 10.dp, bottom = 2.dp))
        // Only the first reveal whose round matches is shown, above that round's moves.
        g.reveals.firstOrNull { it.round == roundNo }?.let {
            Text(revealLine(g, it), fontSize = 13.sp, modifier = Modifier.padding(vertical = 2.dp))
        }
        // Moves are shown in the reverse of their order in g.moves, so within a round the last
        // recorded move is at the top.
        for (m in roundMoves.reversed()) {
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                // A move with a null bid is shown as a challenge.
                Text(
                    m.bid?.shown() ?: diceTr("Challenge"),
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.widthIn(min = 92.dp))
                Column(Modifier.weight(1f)) {
                    val who = g.players.getOrNull(m.player)?.name ?: ""
                    // The time suffix is added only when ms is above zero, so a move with no
                    // recorded duration shows just the name.
                    val took = if (m.ms > 0) " · " + diceSeconds(m.ms) else ""
                    Text(diceName(who) + took, fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The reason line is drawn only when why holds non-blank text.
                    if (m.why.isNotBlank()) Text(diceWhy(m.why), fontSize = 14.sp)
                }
            }
        }
    }
}
