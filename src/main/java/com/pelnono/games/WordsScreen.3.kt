package com.pelnono.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

private val TILE = Color(0xFFF1D9A7)

/** Turn the engine's English error messages into the active language. */
private fun wordsError(msg: String): String {
    Regex("^(.+) isn't in the word list\\.$").matchEntire(msg)?.let {
        // Only the surrounding sentence is translated; the captured words are inserted unchanged.
        return String.format(tr("%s isn't in the word list."), it.groupValues[1])
    }
    Regex("^(.+) aren't in the word list\\.$").matchEntire(msg)?.let {
        return String.format(tr("%s aren't in the word list."), it.groupValues[1])
    }
    return tr(msg)
}

/**
 * Only the exact "You" is translated; player names pass through as they are.
 */
private fun logLineWho(w: String) = if (w == "You") tr("You") else w

private fun logLine(line: String): String {
    Regex("^(.+) passed$").matchEntire(line)?.let {
        return String.format(tr("%s passed"), logLineWho(it.groupValues[1]))
    }
    Regex("^(.+) swapped (\\d+) tiles?$").matchEntire(line)?.let {
        val n = it.groupValues[2].toInt()
        // The singular gets its own template so each language can phrase one tile separately from
        // the plural count.
        return if (n == 1) String.format(tr("%s swapped 1 tile"), logLineWho(it.groupValues[1]))
        else String.format(tr("%s swapped %d tiles"), logLineWho(it.groupValues[1]), n)
    }
    // Lines of the form "You: ..." start with an untranslated "You", so swap it out.
    if (line.startsWith("You: ")) return tr("You") + line.removePrefix("You")
    return line
}

@Composable
fun WordsMark(size: Dp) {
    // The corner radius is a sixth of the side, so a 48.dp tile rounds by 8.dp.
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size / 6)).background(TILE),
        contentAlignment = Alignment.Center
    ) {
        // The letter scales with the tile, at 55% of its side: a 40.dp tile gives 22.sp text.
        Text("W", color = Color(0xFF2B2118), fontSize = (size.value * 0.55f).sp, fontWeight = FontWeight.Bold)
    }
}
