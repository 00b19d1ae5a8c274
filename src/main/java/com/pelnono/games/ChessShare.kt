/*
 * Builds two shareable records of a chess game, a PGN text and a looping animated GIF replay, and
 * sends each through an Android share chooser. replay plays the moves through Position and draws
 * every position onto one reused bitmap. frame maps each bitmap to the 16-entry palette, and lzw
 * compresses the result into a GIF stream assembled byte by byte. shareGif writes those bytes to a
 * cache file and exposes the file through FileProvider.
 */
package com.pelnono.games

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import com.pelnono.suite.tr

/**
 * Animated-GIF replay of a finished chess game. The rules live in
 * [Position]; this is only the picture, hand-encoded as a GIF. Pieces are
 * drawn as glyphs.
 */
object ChessShare {

    private const val SQ = 44
    private const val STRIP = 30
    private const val W = SQ * 8
    /**
     * Two name strips sit above and below the board, so the image is 352 wide by 8*44 + 60 = 412
     * tall.
     */
    private const val H = SQ * 8 + STRIP * 2

    /** Global color table: every pixel is mapped to its nearest entry. */
    private val PALETTE = intArrayOf(
        0x16181D, 0xFFFFFF, 0x000000, 0xFF7A1A, 0xB58863, 0xF0D9B5, 0xCDD26A, 0x8A8B8E,
        0x8A491B, 0x5A4431, 0x786C5A, 0x666935, 0xDAC3B1, 0xF7ECDA, 0xE6E8B4, 0x808080)

    fun pgn(white: String, black: String, sans: List<String>, result: String?): String {
        // The result text is matched by substring. Null means an unfinished game ("*"), and any
        // other text, such as "Stalemate", is scored as a draw.
        val res = when {
            result == null -> "*"
            "White wins" in result -> "1-0"
            "Black wins" in result -> "0-1"
            else -> "1/2-1/2"
        }
        // The date comes from the device clock in its default time zone, not from when the game
        // was played.
        val date = SimpleDateFormat("yyyy.MM.dd", Locale.US).format(Date())
        // Moves are paired into numbered turns, so [e4, e5, Nf3] gives "1. e4 e5 2. Nf3". An odd
        // count leaves the last turn with White's move only.
        val moves = sans.chunked(2).mapIndexed { i, pair -> "${i + 1}. ${pair.joinToString(" ")}" }.joinToString(" ")
        return "[Event \"Bluefinch Studio\"]\n[Site \"bluefinch.example\"]\n[Date \"$date\"]\n" +
            "[White \"$white\"]\n[Black \"$black\"]\n[Result \"$res\"]\n\n$moves $res\n"
    }

    fun sharePgn(ctx: Context, white: String, black: String, sans: List<String>, result: String?) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, white + " vs " + black)
            .putExtra(Intent.EXTRA_TEXT, pgn(white, black, sans, result))
        ctx.startActivity(
            Intent.createChooser(send, tr("Share the game"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun shareGif(ctx: Context, white: String, black: String, moves: List<String>) {
        // The millisecond timestamp in the name keeps repeated shares from overwriting each other.
        // getUriForFile throws if no provider with this authority covers the directory.
        val dir = File(ctx.cacheDir, "share").apply { mkdirs() }
        val file = File(dir, "bluefinch-chess-${System.currentTimeMillis()}.gif")
        file.writeBytes(replay(white, black, moves))
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.share", file)
        val send = Intent(Intent.ACTION_SEND).setType("image/gif")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The read grant is set on the chooser too, so that whichever target is picked can open
        // the content URI.
        ctx.startActivity(
            Intent.createChooser(send, tr("Share the replay"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    fun replay(white: String, black: String, moves: List<String>): ByteArray {
        val out = ByteArrayOutputStream()
        out.write("GIF89a".toByteArray(Charsets.UTF_8))
        writeShort(out, W); writeShort(out, H)
        // In the packed byte 0xF3, the table flag is set and the size field 3 gives 2^(3+1) = 16
        // entries. It is followed by background index 0 and aspect byte 0.
        out.write(0xF3); out.write(0); out.write(0) // global color table, 16 colors
        for (c in PALETTE) { out.write(c shr 16 and 0xFF); out.write(c shr 8 and 0xFF); out.write(c and 0xFF) }
        // looping, courtesy of NETSCAPE2.0
        out.write(byteArrayOf(0x21, 0xFF.toByte(), 0x0B))
        out.write("NETSCAPE2.0".toByteArray(Charsets.UTF_8))
        // The sub-block has length 3: id 1, then loop count 0 as a little-endian short, which
        // means endless looping, then the block terminator.
        out.write(byteArrayOf(0x03, 0x01, 0x00, 0x00, 0x00))

        // position after each ply, plus the starting one
        var pos = Position.start()
        val positions = mutableListOf<Pair<Position, Pair<Int, Int>?>>(pos to null)
        for (u in moves) {
            // Replay stops at the first move Position cannot parse. Later moves are dropped, but
            // frames up to that point are still written.
            val m = pos.parse(u) ?: break
            pos = pos.play(m)
            positions.add(pos to (m.from to m.to))
        }
        // One bitmap serves every frame. draw paints the whole canvas each time, so no earlier
        // position shows through.
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        positions.forEachIndexed { i, (p, last) ->
            draw(Canvas(bmp), p, last, white, black)
            // Delays are in hundredths of a second: 2.5 s on the first and last frames, 0.9 s
            // between. An empty move list gives one 2.5 s frame.
            val delay = if (i == 0 || i == positions.size - 1) 250 else 90
            frame(out, bmp, delay)
        }
        // 0x3B is the GIF trailer that ends the file.
        out.write(0x3B)
        return out.toByteArray()
    }

    private fun draw(c: Canvas, p: Position, last: Pair<Int, Int>?, white: String, black: String) {
        val paint = Paint()
        paint.color = 0xFF16181D.toInt()
        c.drawRect(0f, 0f, W.toFloat(), H.toFloat(), paint)
        val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt(); textSize = 17f; typeface = Typeface.DEFAULT_BOLD
        }
        c.drawText(black, 8f, STRIP - 9f, label)
        c.drawText(white, 8f, H - 9f, label)
        val brand = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFF7A1A.toInt(); textSize = 15f; typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.RIGHT
        }
        c.drawText("Bluefinch Studio", (W - 8).toFloat(), STRIP - 9f, brand)
        c.drawText("bluefinch.example", (W - 8).toFloat(), H - 9f, brand)

        val gp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF000000.toInt(); textSize = SQ * 0.78f; textAlign = Paint.Align.CENTER
        }
        val light = Paint(gp).apply {
            color = 0xFFFFFFFF.toInt()
        }
        // Square index is s = r*8 + f with rank 0 at the bottom. Rank 7 is drawn first at y =
        // STRIP, so s = 0 lands at x = 0, y = 30 + 7*44 = 338.
        for (r in 7 downTo 0) for (f in 0..7) {
            val s = r * 8 + f
            val x = f * SQ; val y = STRIP + (7 - r) * SQ
            paint.color = when {
                last != null && (s == last.first || s == last.second) -> 0xFFCDD26A.toInt()
                (r + f) % 2 == 0 -> 0xFFB58863.toInt()
                else -> 0xFFF0D9B5.toInt()
            }
            c.drawRect(x.toFloat(), y.toFloat(), (x + SQ).toFloat(), (y + SQ).toFloat(), paint)
            val g = glyphOf(p.board[s])
            // white pieces reuse the black glyph, drawn in white
            if (p.board[s].isUpperCase()) c.drawText(glyphOf(p.board[s].lowercaseChar()), x + SQ / 2f, y + SQ * 0.8f, light)
            else if (g.isNotEmpty()) c.drawText(g, x + SQ / 2f, y + SQ * 0.8f, gp)
        }
    }

    private fun glyphOf(ch: Char): String = when (ch) {
        'B' -> "♗"; 'K' -> "♔"; 'N' -> "♘"; 'P' -> "♙"; 'Q' -> "♕"; 'R' -> "♖"
        'b' -> "♝"; 'k' -> "♚"; 'n' -> "♞"; 'p' -> "♟"; 'q' -> "♛"; 'r' -> "♜"
        else -> ""
    }

    private fun frame(out: ByteArrayOutputStream, bmp: Bitmap, delay: Int) {
        // one frame per move, full-canvas: no diffing, no local color tables
        out.write(byteArrayOf(0x21, 0xF9.toByte(), 0x04, 0x00)); writeShort(out, delay); out.write(0); out.write(0)
        // The image descriptor covers the whole canvas from 0,0, with no local color table and no
        // interlacing.
        out.write(0x2C); writeShort(out, 0); writeShort(out, 0); writeShort(out, W); writeShort(out, H); out.write(0)
        val pixels = IntArray(W * H)
        bmp.getPixels(pixels, 0, W, 0, 0, W, H)
        // colors cached so the nearest-color scan runs once per distinct
        // shade, not per pixel
        val near = HashMap<Int, Int>()
        val idx = ByteArray(pixels.size) { i ->
            val rgb = pixels[i] and 0xFFFFFF
            // Alpha is dropped. Each index is below 16, so it fits in a byte.
            near.getOrPut(rgb) { nearest(rgb) }.toByte()
        }
        // A minimum code size of 4 matches the 16-entry palette.
        lzw(idx, 4, out)
    }

    private fun nearest(rgb: Int): Int {
        // Distance is squared RGB difference. Because of the strict comparison, ties keep the
        // lower palette index.
        var best = 0; var bestD = Int.MAX_VALUE
        for (i in PALETTE.indices) {
            val c = PALETTE[i]
            val dr = (rgb shr 16 and 0xFF) - (c shr 16 and 0xFF)
            val dg = (rgb shr 8 and 0xFF) - (c shr 8 and 0xFF)
            val db = (rgb and 0xFF) - (c and 0xFF)
            val d = dr * dr + dg * dg + db * db
            if (d < bestD) { bestD = d; best = i }
        }
        return best
    }

    /**
     * GIF integers are little-endian 16-bit.
     */
    private fun writeShort(out: ByteArrayOutputStream, v: Int) { out.write(v and 0xFF); out.write(v shr 8 and 0xFF) }

    /** GIF's LZW variant: a clear code resets the table once it reaches 4096 entries. */
    private fun lzw(index: ByteArray, minCodeSize: Int, out: ByteArrayOutputStream) {
        out.write(minCodeSize)
        // With minCodeSize 4, clear is 16, end is 17, new entries start at 18, and codes start 5
        // bits wide.
        val clear = 1 shl minCodeSize
        val end = clear + 1
        var codeSize = minCodeSize + 1
        var next = end + 1
        val table = HashMap<Int, Int>()
        val bytes = ByteArrayOutputStream()
        var bits = 0; var nbits = 0
        fun put(code: Int) {
            // Codes are packed least-significant bit first. Fewer than 8 bits stay pending, so
            // even a 12-bit code fits in the Int.
            bits = bits or (code shl nbits); nbits += codeSize
            while (nbits >= 8) { bytes.write(bits and 0xFF); bits = bits ushr 8; nbits -= 8 }
        }
        put(clear)
        // Reading index[0] requires at least one pixel, and frame always passes W*H of them.
        var prefix = index[0].toInt() and 0xFF
        for (i in 1 until index.size) {
            val k = index[i].toInt() and 0xFF
            // The key joins a code below 4096 with a pixel index below 256 into one Int.
            val key = prefix shl 8 or k
            val f = table[key]
            if (f != null) prefix = f
            else {
                put(prefix)
                // When the table is full, a clear code resets it and the width, instead of adding
                // another entry.
                if (next == 4096) { put(clear); table.clear(); codeSize = minCodeSize + 1; next = end + 1 }
                else {
                    // The width grows once next reaches the current limit. For example, next = 32
                    // at 5 bits switches to 6 bits before code 32 is stored.
                    if (next >= 1 shl codeSize) codeSize++
                    table[key] = next++
                }
                prefix = k
            }
        }
        // The reader adds an entry for the last code too, and may widen before the end code.
        put(prefix); if (next == 1 shl codeSize && codeSize < 12) codeSize++; put(end)
        // The final partial byte is flushed, padded with zero high bits.
        if (nbits > 0) bytes.write(bits and 0xFF)
        val data = bytes.toByteArray()
        var at = 0
        while (at < data.size) {
            // Data goes out in length-prefixed sub-blocks of at most 255 bytes, and a zero-length
            // block then ends the image data.
            val n = minOf(255, data.size - at)
            out.write(n); out.write(data, at, n); at += n
        }
        out.write(0)
    }
}
