package com.pelnono.games

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draw order matters: the shadow goes first, the cool square next, and the warm square and letter
 * shape paint over them. All sizes scale with the canvas width.
 */
@Composable fun WordsMark(size: Float) { Canvas(Modifier.size(size.dp)) {
    val w = this.size.width
    val ink = Color(0xFFE7EEF8); val warm = WordsAccent; val cool = Color(0xFF6FA8FF)
    drawRoundRect(Color.Black.copy(0.45f), topLeft = Offset(w*0.07f, w*0.11f), size = Size(w*0.66f, w*0.66f), cornerRadius = CornerRadius(w*0.16f))
    drawRoundRect(cool, topLeft = Offset(w*0.08f, w*0.08f), size = Size(w*0.66f, w*0.66f), cornerRadius = CornerRadius(w*0.16f))
    drawRoundRect(warm, topLeft = Offset(w*0.26f, w*0.26f), size = Size(w*0.66f, w*0.66f), cornerRadius = CornerRadius(w*0.18f))
    val p = Path().apply {
        // At w = 100 the glyph spans x 36..76 and y 36..74, inside the warm square's 26..92 area.
        moveTo(w*0.36f, w*0.74f); lineTo(w*0.52f, w*0.36f); lineTo(w*0.6f, w*0.36f)
        lineTo(w*0.76f, w*0.74f); lineTo(w*0.68f, w*0.74f); lineTo(w*0.64f, w*0.62f)
        lineTo(w*0.48f, w*0.62f); lineTo(w*0.44f, w*0.74f); close()
    }
    drawPath(p, ink)
    drawCircle(ink.copy(0.28f), radius = w*0.08f, center = Offset(w*0.7f, w*0.7f))
}}

/**
 * A tile that is on has no click handler, so tapping it again does nothing. Its lower elevation
 * and tinted fill mark it as already used.
 */
@Composable private fun RackTile(t: Char, on: Boolean, size: Float, onTap: () -> Unit) {
    Surface(color = if (on) Color(0x1AF2B544) else WordsPanel, shape = RoundedCornerShape(10.dp), shadowElevation = if (on) 1.dp else 3.dp,
        border = BorderStroke(1.dp, if (on) WordsAccent.copy(0.7f) else WordsEdge),
        modifier = Modifier.size(size.dp).then(if (on) Modifier else Modifier.clickable { onTap() })) {
        Box(contentAlignment = Alignment.Center) {
            // The '_' character always renders dim, whether or not the tile is on.
            Text(t.toString(), fontWeight = FontWeight.Bold, fontSize = (size * 0.52f).sp, color = if (t == '_') WordsInkDim else if (on) WordsInkDim else WordsInk)
        }
    }
}

@Composable private fun WordsBoard(board: CharArray, pending: Map<Int, Placed>, size: Float, modifier: Modifier, onTap: (Int) -> Unit) {
    Surface(shape = RoundedCornerShape(14.dp), color = WordsPanel, tonalElevation = 2.dp, shadowElevation = 4.dp, modifier = modifier) {
        Box(contentAlignment = Alignment.Center) {
            Column(Modifier.padding(7.dp)) {
                for (r in 0 until BN) Row {
                    for (c in 0 until BN) {
                        // Row-major index, so the board must hold at least BN * BN entries.
                        val sq = r * BN + c
                        // A tile placed this turn shows over the committed board letter
                        val cell = pending[sq]?.ch ?: board[sq]
                        // A pending blank tile gets an accent-tinted background instead of the
                        // plain cell colour.
                        Box(Modifier.size(size.dp).padding(0.5.dp)
                                .background(if (pending[sq]?.blank == true) WordsAccent.copy(0.22f) else WordsCell)
                                .clickable { onTap(sq) },
                            contentAlignment = Alignment.Center) {
                            // A PEN cell shows a star instead of a letter, in accent colour only
                            // while it is pending. A '.' cell draws nothing.
                            if (cell == PEN) Text("✦", fontSize = (size * 0.3f).sp, color = if (pending.containsKey(sq)) WordsAccent else WordsInkDim)
                            else if (cell != '.') {
                                val placedNow = pending.containsKey(sq)
                                Text(cell.toString(), fontSize = (size * 0.55f).sp, fontWeight = FontWeight.Bold,
                                    color = if (placedNow) WordsAccent else WordsInk)
                            }
                        }
                    }
                }
            }
        }
    }
}
