package com.pelnono.games

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val TILE = Color(0xFFF1D9A7)  // board letter tile

@Composable
private fun WordsBoard(
    board: CharArray,
    pending: Map<Int, Placed>,
    size: androidx.compose.ui.unit.Dp,
    modifier: Modifier,
    onTap: (Int) -> Unit,
) {
    // Each cell is one fifteenth of the side, and text sizes scale from cell.value; a 300dp board
    // gives 20dp cells and 11sp letters.
    val cell = size / 15
    Column(modifier = modifier.size(size).background(Color(0xFF3A3A3A))) {
        for (r in 0 until 15) {
            Row {
                for (c in 0 until 15) {
                    // Row-major index from 0 to 224, so board and Words.PREMIUM must each hold at
                    // least 225 entries.
                    val sq = r * 15 + c
                    val p = pending[sq]
                    val tile: Char? = if (board[sq] == '.') null else board[sq]
                    // A pending placement takes precedence over both the board letter and the
                    // premium colour of its square.
                    val bg = when {
                        p != null -> Color(0xFFFFD27F)
                        tile != null -> TILE
                        else -> when (Words.PREMIUM[sq]) {
                            'D' -> Color(0xFFE8A3A0)
                            'T' -> Color(0xFFC0392B)
                            'd' -> Color(0xFF9CC6E8)
                            't' -> Color(0xFF2E6DB4)
                            else -> Color(0xFF1F6F4A)
                        }
                    }
                    Box(
                        Modifier
                            .size(cell).padding(0.5.dp).background(bg)
                            .clickable { onTap(sq) },
                        contentAlignment = Alignment.Center,
                    ) {
                        val letter = when {
                            p != null -> p.letter
                            tile != null -> tile.uppercaseChar()
                            else -> null
                        }
                        // A lowercase board letter marks a blank tile: it is drawn uppercase in a
                        // brown tint and gets no point value in the corner.
                        val blank = when {
                            p != null -> p.blank
                            tile != null -> tile.isLowerCase()
                            else -> false
                        }
                        if (letter != null) {
                            Text(letter.toString(),
                                color = if (blank) Color(0xFF8A5A00) else Color(0xFF2B2118),
                                fontSize = (cell.value * 0.55f).sp, fontWeight = FontWeight.Bold)
                            if (!blank) {
                                Text(Words.value(letter).toString(),
                                    color = Color(0xFF2B2118),
                                    fontSize = (cell.value * 0.26f).sp,
                                    modifier = Modifier.align(Alignment.BottomEnd).padding(end = 1.dp))
                            }
                        } else {
                            // Square 112 is row 7, column 7, the centre of the 15x15 grid, so it
                            // shows a star instead of DW.
                            val lab = when (Words.PREMIUM[sq]) {
                                'D' -> if (sq == 112) "★" else "DW"
                                'T' -> "TW"; 'd' -> "DL"; 't' -> "TL"; else -> ""
                            }
                            if (lab.isNotEmpty())
                                Text(lab, color = Color.White.copy(alpha = 0.9f),
                                    fontSize = (cell.value * 0.30f).sp)
                        }
                    }
                }
            }
        }
    }
}
