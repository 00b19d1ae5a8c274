/*
 * Builds the side column of a two-player chess screen: a status line, a scrollable move list and
 * move navigation. Stored move strings are replayed from the start position to label each move
 * with its number, notation and mover. The problem and view states belong to the caller, which
 * passes them in, and this column reads problem and writes view.
 */
package com.pelnono.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnono.suite.tr

/** Side column of the friend chess screen: status line, move list and move navigation. */
class FriendSide(
    private val status: String,
    private val problem: MutableState<String>,
    private val moves: List<String>,
    private val view: MutableState<Int?>,
    private val white: Boolean,
    private val friend: String,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // status line, in the error colour while a problem is set
        Text(
            status,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)
                .chessCard().padding(10.dp),
            color = if (problem.value.isNotBlank()) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp, textAlign = TextAlign.Center,
        )
        // Row is given weight(1f) through the passed ColumnScope, since weight is only defined
        // inside a column scope, so the list fills the column's remaining height.
        Row(with(scope) { Modifier.fillMaxWidth().weight(1f) }.padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // moves in SAN, in a scrollable card
            Column(Modifier.weight(1f).fillMaxHeight().chessCard()
                .verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                // Each move is converted to SAN before it is played, because SAN is computed from
                // the position the move starts from.
                var p = Position.start()
                // A string that fails to parse is dropped and p stays where it was.
                val sans = moves.mapNotNull { u -> p.parse(u)?.let { m -> val s = p.san(m); p = p.play(m); s } }
                // newest first
                for (i in sans.indices.reversed()) {
                    // side == white marks the move as the user's in the label below.
                    val side = i % 2 == 0   // even ply = white moved
                    Text(
                        buildString {
                            // Ply index i maps to a move number and marker, for example i=0 gives
                            // "1. ", i=1 gives "1… " and i=4 gives "3. ".
                            append(if (i % 2 == 0) "${i / 2 + 1}. " else "${i / 2 + 1}… ")
                            append(sans[i])
                            append("  ·  ").append(if (side == white) tr("You") else friend)
                        },
                        modifier = Modifier.padding(vertical = 3.dp),
                        fontSize = 14.sp,
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            // MoveNav gets the raw move count, and each choice it reports is written into view for
            // the caller.
            MoveNav(moves.size, view.value) { view.value = it }
        }
    }
}
