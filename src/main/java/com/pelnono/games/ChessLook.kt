package com.pelnono.games

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.FirstPage
import androidx.compose.material.icons.filled.LastPage
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnono.suite.tr

// Drawable for each piece letter (upper case white, lower case black).
private fun pieceRes(c: Char): Int = when (c) {
    'K' -> R.drawable.chess_wk; 'Q' -> R.drawable.chess_wq; 'R' -> R.drawable.chess_wr
    'B' -> R.drawable.chess_wb; 'N' -> R.drawable.chess_wn; 'P' -> R.drawable.chess_wp
    'k' -> R.drawable.chess_bk; 'q' -> R.drawable.chess_bq; 'r' -> R.drawable.chess_br
    'b' -> R.drawable.chess_bb; 'n' -> R.drawable.chess_bn; else -> R.drawable.chess_bp
}

/** A chess piece image. */
@Composable
fun PieceImage(c: Char, modifier: Modifier) {
    Image(ImageBitmap.imageResource(pieceRes(c)), null, modifier, filterQuality = FilterQuality.Medium)
}

// Per-piece ink bounding box of the piece image (px of the 256-grid: x0,y0,x1,y1).
// Used to scale each piece to a uniform ink height and anchor it on its square.
private fun pieceBox(c: Char): IntArray = when (c) {
    'K' -> intArrayOf(75,38,181,243); 'Q' -> intArrayOf(76,56,180,243); 'R' -> intArrayOf(76,98,179,243)
    'B' -> intArrayOf(81,66,175,243); 'N' -> intArrayOf(69,77,186,243); 'P' -> intArrayOf(82,98,174,243)
    'k' -> intArrayOf(76,22,179,243); 'q' -> intArrayOf(76,50,180,244); 'r' -> intArrayOf(76,89,181,245)
    'b' -> intArrayOf(82,68,174,243); 'n' -> intArrayOf(68,76,188,245); else -> intArrayOf(83,98,173,244)
}

// A piece on the board: its ink is scaled to a per-type share of the square and
// anchored at the ink's bottom centre.
@Composable
private fun BoardPiece(c: Char) {
    val box = pieceBox(c)
    // Share of the square the ink should fill in height. A value near 1 lets the piece reach
    // almost edge to edge, and smaller values leave pawns visibly shorter than kings.
    val k = when (c.lowercaseChar()) { 'k'->0.96f; 'q'->0.92f; 'n'->0.84f; 'b'->0.86f; 'r'->0.80f; else->0.72f }
    // Horizontal middle of the ink as a fraction of the 256-wide image, (x0 + x1) / 2 / 256. For
    // 'K', (75 + 181) / 512 = 0.5.
    val px = (box[0] + box[2]) / 512f      // bottom-centre, as 0..1 of the box
    val py = box[3] / 256f
    // Scale that makes the ink k of the full image height. For 'K' the ink is 243 - 38 = 205 px
    // tall, so s = 256 * 0.96 / 205 ≈ 1.20.
    val s  = (256f * k) / (box[3] - box[1])               // uniform ink height in the box
    PieceImage(c, Modifier.fillMaxSize().graphicsLayer {
        scaleX = s; scaleY = s
        transformOrigin = TransformOrigin(px, py)
        // move the ink's bottom centre so the scaled piece sits centred in the square
        translationX = (0.5f - px) * size.width
        // Scaling about (px, py) leaves the ink's bottom at py. This moves it to 0.5 + k/2, so ink
        // of height k is centred vertically. For 'P' it moves from 243/256 ≈ 0.949 to 0.86, about
        // -0.09 of the height.
        translationY = (0.5f + k / 2f - py) * size.height
    })
}

/** Position after the first `n` moves, replayed from the start; moves that don't parse or play are skipped. */
fun positionAt(moves: List<String>, n: Int?): Position? {
    // A null n gives a null position, not the position after all moves.
    if (n == null) return null
    var p = Position.start()
    // A move that fails to parse is skipped. If n
    // is past the end, every move is replayed. A negative n makes take throw.
    for (u in moves.take(n)) p = p.play(p.parse(u) ?: continue)
    return p
}

/** The rounded panel look: 14dp corners, surface-variant fill and a 1dp outline. */
@Composable
fun Modifier.chessCard(): Modifier = clip(RoundedCornerShape(14.dp))
    .background(MaterialTheme.colorScheme.surfaceVariant)
    .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(14.dp))

/** A rounded 38dp icon-only control button. `enabled=false` mutes it and disables taps. */
@Composable
fun ChessIconButton(
    icon: ImageVector, description: String?, enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The clickable comes after the card's clip, so the tap ripple stays inside the rounded
    // corners.
    Box(Modifier.size(38.dp).chessCard().clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center) {
        Icon(icon, description,
            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = if (enabled) 1f else 0.35f))
    }
}

/** Top bar: back button, logo, title and actions. */
@Composable
fun ChessBar(onBack: () -> Unit, actions: @Composable RowScope.() -> Unit) {
    // Under 390dp wide the logo and title shrink so the bar fits.
    val compact = LocalConfiguration.current.screenWidthDp < 390
    // The outer padding spaces the card from the screen edge, and the inner padding spaces the
    // content inside the card.
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)
        .chessCard().padding(6.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        ChessIconButton(Icons.AutoMirrored.Filled.ArrowBack, tr("Back"), onClick = onBack)
        Image(painterResource(R.drawable.ic_games_logo), null,
            Modifier.height(if (compact) 24.dp else 30.dp))
        // "Games" is drawn in the theme's primary colour.
        val accent = MaterialTheme.colorScheme.primary
        val title = tr("Ember Games · Chess")
        val shown = buildAnnotatedString {
            val at = title.indexOf("Games")
            // at + 5 skips the five letters of "Games". If the translated title lacks that word,
            // the title is shown unstyled.
            if (at >= 0) { append(title.take(at)); withStyle(SpanStyle(color = accent)) { append("Games") }
                append(title.drop(at + 5)) } else append(title)
        }
        // The weight takes the leftover width, so the actions stay at the end and the title is the
        // part that ellipsizes.
        Text(shown, Modifier.weight(1f), fontSize = if (compact) 14.sp else 16.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        actions()
    }
}

@Composable
fun MoveNav(count: Int, view: Int?, onView: (Int?) -> Unit) {
    // A null view means the latest position, which counts as index count.
    val cur = view ?: count
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            ChessIconButton(Icons.Filled.FirstPage, tr("First move"), cur > 0) { onView(0) }
            // Only enabled while an earlier move is being viewed.
            ChessIconButton(Icons.Filled.LastPage, tr("Last move"), view != null) { onView(null) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The cur > 0 check keeps the requested index from going below 0.
            ChessIconButton(Icons.Filled.ChevronLeft, tr("Previous move"), cur > 0) { onView(cur - 1) }
            ChessIconButton(Icons.Filled.ChevronRight, tr("Next move"), view != null) {
                // Stepping onto count sends null, so the view returns to the latest position
                // instead of holding a fixed index.
                onView(if (cur + 1 >= count) null else cur + 1)
            }
        }
    }
}

/** The pieces `white`'s side has taken: the other side's pieces missing from the starting set. */
fun taken(pos: Position, white: Boolean): String {
    val left = pos.board.filter { it != '.' && it.isUpperCase() != white }.toMutableList()
    return (if (white) "qrrbbnnpppppppp" else "QRRBBNNPPPPPPPP").filter { !left.remove(it) }
}

/** One player's row: name chip, captured pieces and thinking time. */
@Composable
fun PlayerBar(
    side: Char, name: String, icon: Int?, taken: String, think: Long,
    wrong: Int, toMove: Boolean, onPick: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start) {
        Row(Modifier.clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .border(1.dp, if (toMove) MaterialTheme.colorScheme.primary
                          else MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(12.dp))
            .clickable(onClick = onPick)
            .padding(horizontal = 8.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start) {
            PieceImage(side, Modifier.size(24.dp))
            Spacer(Modifier.width(4.dp))
            if (icon != null) {
                Icon(painterResource(icon), null, Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
            }
            // Clamped so a long name can't push the clock off the row.
            Text(name, Modifier.widthIn(max = 130.dp), fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Icon(Icons.Filled.ArrowDropDown, null,
                tint = MaterialTheme.colorScheme.primary)
        }
        Spacer(Modifier.width(8.dp))
        // Captured pieces, slightly overlapped.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            if (taken.isNotEmpty()) {
                // The negative spacing overlaps the pieces by 7dp. Clipping keeps a long list from
                // drawing past this column.
                Row(Modifier.clipToBounds(),
                    horizontalArrangement = Arrangement.spacedBy((-7).dp),
                    verticalAlignment = Alignment.Top) {
                    taken.forEach { PieceImage(it, Modifier.size(20.dp)) }
                }
            }
            // The translated text must keep the %d placeholder for the count.
            if (wrong > 0) Text(String.format(tr("Tried an illegal move (%d)"), wrong),
                color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
        // A zero or negative think time hides the clock entirely.
        if (think > 0) Text(diceSeconds(think), Modifier.clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 10.dp, vertical = 5.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    }
}

/** The board: squares, pieces, highlights and move hints; taps go to `onTap`. */
@Composable
fun Board(
    pos: Position, selected: Int, last: Pair<Int, Int>?, size: Dp, modifier: Modifier,
    flipped: Boolean = false, onTap: (sq: Int) -> Unit,
) {
    val light = Color(0xFFEFD9B0)
    val dark  = Color(0xFF9C6236)
    // Every square that a move out of `selected` can land on.
    val targets = if (selected >= 0)
        // A negative selected means no selection. All legal moves are generated on each
        // recomposition.
        pos.legal().filter { it.from == selected }.map { it.to }.toSet() else emptySet()
    val cell = size / 8
    // from the player's side: their back rank comes nearest, the foe's furthest.
    val rows = if (flipped) 0..7 else 7 downTo 0
    val cols = if (flipped) 7 downTo 0 else 0..7
    // The corner radius scales with the board, at 3% of its side.
    Box(modifier.size(size).clip(RoundedCornerShape(size * 0.03f))) {
        Column {
            for (r in rows) Row {
                for (f in cols) {
                    val sq = r*8+f; val p = pos.board[sq]
                    // The selection wins over the last-move tint, and both win over the checker
                    // colour.
                    val color = when {
                        sq == selected -> Color(0xFFE0B72E)
                        last != null && (sq == last.first || sq == last.second) -> Color(0xFFB4C95A)
                        (r+f) % 2 == 0 -> dark else -> light }
                    Box(Modifier.size(cell).background(color).clickable { onTap(sq) },
                        contentAlignment = Alignment.Center) {
                        if (p != '.') BoardPiece(p)
                        // Move hint: a dot on an empty square, a ring on a capture.
                        if (sq in targets) {
                            val empty = p == '.'
                            // A dot 30% of the cell marks an empty target, and a ring 90% of the
                            // cell marks a capture so the piece stays visible.
                            Box(Modifier.size(cell * (if (empty) 0.30f else 0.90f))
                                .clip(CircleShape)
                                .then(if (empty) Modifier.background(Color(0x55000000))
                                      else Modifier.border(3.dp, Color(0x55000000), CircleShape)))
                        }
                    }
                }
            }
        }
    }
}
