/*
 * Holds one game of Words between the player and an agent as a data class whose moves return new
 * copies. The board is a character array with '.' for empty squares and lowercase letters for
 * blanks, alongside two racks, the bag and the scores. A proposed placement goes through check,
 * which builds every word it makes on a copy of the board and scores them. played then applies the
 * move, refills the mover's rack from the front of the bag and flips the turn, and passed handles
 * passes and swaps. plays searches for moves by walking lines against Dict prefixes and sends each
 * candidate through check, parse turns a typed move into placements, and json and from write and
 * read the same keys.
 */
package com.pelnono.games

import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/** A game of Words — your rack and the agent's, the shared board, the bag, whose turn it is. */
data class WordsGame(
    val id: String,
    val agentKey: String,
    val agentName: String,
    val board: CharArray,
    val bag: String,
    val mine: String,
    val theirs: String,
    val myScore: Int,
    val theirScore: Int,
    val myTurn: Boolean,
    val scoreless: Int,         // scoreless turns in a row; six ends it
    val log: List<String>,      // short record of the moves
    val over: Boolean,
    val updated: Long,
    val firstKey: String = "",  // who had the first move
    val firstName: String = "", // and their name
) {
    /**
     * True only while no square holds a letter, which is what makes check demand the centre star
     * and plays restrict its search.
     */
    val firstMove: Boolean get() = board.all { it == '.' }

    /**
     * The keys "agent" and "first" differ from the property names; from reads these same keys, so
     * the two must change together.
     */
    fun json() = JSONObject()
        .put("id", id)
        .put("agent", agentKey)
        .put("agentName", agentName)
        .put("board", String(board))
        .put("bag", bag)
        .put("mine", mine)
        .put("theirs", theirs)
        .put("myScore", myScore)
        .put("theirScore", theirScore)
        .put("myTurn", myTurn)
        .put("scoreless", scoreless)
        .put("log", JSONArray(log))
        .put("over", over)
        .put("updated", updated)
        .put("first", firstKey)
        .put("firstName", firstName)

    /** Validate a proposed move: one line, contiguous, covering the star or joined to the board, valid words.
        Returns a failure with an error sentence, or the move (tiles + words + score). */
    fun check(tiles: List<Placed>): Result<Play> = runCatching {
        // Squares are numbered row by row, so sq / n is the row and sq % n the column.
        val n = Words.N
        check(tiles.isNotEmpty()) { "Put some tiles on the board first." }
        check(tiles.map { it.sq }.distinct().size == tiles.size) { "Two tiles on one square." }
        check(tiles.all { board[it.sq] == '.' }) { "That square is taken." }
        val rows = tiles.map { it.sq / n }.distinct()
        val cols = tiles.map { it.sq % n }.distinct()
        check(rows.size == 1 || cols.size == 1) { "Tiles must go in one row or one column." }
        // Works on a copy so a rejected move leaves the game's board untouched; blanks go in
        // lowercase so scoring and later reads can tell them apart.
        val b = board.copyOf()
        for (t in tiles) b[t.sq] = if (t.blank) t.letter.lowercaseChar() else t.letter
        // direction: from two tiles it's their line; from one, across if it has a letter beside it
        val across = if (tiles.size > 1) rows.size == 1 else {
            val s = tiles[0].sq
            (s % n > 0 && b[s - 1] != '.') || (s % n < n - 1 && b[s + 1] != '.')
        }
        // The step between neighbouring squares of the main word: 1 along a row, n down a column.
        val d = if (across) 1 else n
        val lo = tiles.minOf { it.sq }; val hi = tiles.maxOf { it.sq }
        // Every square between the outermost new tiles must be filled, so a gap is allowed only
        // where an existing letter bridges it.
        for (sq in lo..hi step d) check(b[sq] != '.') { "Tiles must be in one unbroken line." }
        if (firstMove) {
            check(tiles.any { it.sq == Words.CENTER }) { "The first word must cover the centre star." }
            check(tiles.size >= 2) { "The first word needs at least two letters." }
        } else {
            // Tests adjacency against the original board, so the tiles of this move can't count as
            // joining themselves; the -1 entries stand for neighbours off the edge.
            check(tiles.any { t ->
                val r = t.sq / n; val c = t.sq % n
                listOf(
                    if (r > 0) t.sq - n else -1, if (r < n - 1) t.sq + n else -1,
                    if (c > 0) t.sq - 1 else -1, if (c < n - 1) t.sq + 1 else -1
                ).any { it >= 0 && board[it] != '.' }
            }) { "Your word must join the tiles already on the board." }
        }
        // Only squares laid this turn earn premiums in wordScore.
        val placed = tiles.map { it.sq }.toSet()
        val words = mutableListOf<List<Int>>()
        // the squares of the whole word through [at], running in steps of [d2]
        fun wordAt(at: Int, d2: Int): List<Int> {
            var a = at
            // Backs up to the first letter of the run, and sameDir stops an across walk from
            // wrapping onto the end of the row above.
            while (a - d2 >= 0 && sameDir(a - d2, a, d2) && b[a - d2] != '.') a -= d2
            val w = mutableListOf<Int>()
            var c = a
            // The c == a test lets the first square through, where c - d2 may lie before the start
            // of the board.
            while (c < n * n && (c == a || sameDir(c, c - d2, d2)) && b[c] != '.') {
                w += c
                c += d2
            }
            return w
        }
        wordAt(lo, d).takeIf { it.size >= 2 }?.let { w -> words += w }   // the word laid down
        // Each new tile is checked for a word in the crossing direction; single letters are
        // dropped by the size test.
        for (t in tiles) { val d2 = if (across) n else 1; wordAt(t.sq, d2).takeIf { it.size >= 2 }?.let { words += it } } // crosswords made
        check(words.isNotEmpty()) { "A word needs at least two letters." }
        // Blanks are lowercase on the working board, so words are upper-cased before the
        // dictionary lookup.
        val written = words.map { it.map { sq -> b[sq].uppercaseChar() }.joinToString("") }
        written.filter { !Dict.has(it) }.let {
            check(it.isEmpty()) { if (it.size == 1) "${it[0]} isn't in the word list." else "${it.joinToString(", ")} aren't in the word list." }
        }
        // Each word is scored separately, so a premium under a new tile counts in both the main
        // word and its crossword.
        var total = words.sumOf { wordScore(b, placed, it) }
        if (tiles.size == 7) total += 50 // a bingo — all seven, out of the rack at once
        Play(tiles, written, total)
    }

    // stepping across must stay in the same row
    private fun sameDir(a: Int, b: Int, d: Int) = d != 1 || (a / Words.N == b / Words.N)

    /**
     * For example, letters worth 1, 4 and 1 with the new 4 on a 't' square give 1 + 12 + 1 = 14,
     * and if another new tile in the word sits on 'D' the total doubles to 28.
     */
    private fun wordScore(b: CharArray, placed: Set<Int>, sqs: List<Int>): Int {
        var s = 0; var dw = 1
        for (sq in sqs) {
            var l = Words.value(b[sq])
            if (sq in placed) when (Words.PREMIUM[sq]) {
                'D' -> dw *= 2; 'T' -> dw *= 3; 'd' -> l *= 2; 't' -> l *= 3; else -> {}
            }
            s += l
        }
        return s * dw
    }

    /** The rack after laying these tiles, or null if they weren't in it. A blank stands for '?'. */
    fun takeFrom(rack: String, tiles: List<Placed>): String? {
        // For example, rack "AB?E" with tiles A and a blank X gives "BE".
        val r = rack.toMutableList()
        for (t in tiles) {
            val i = r.indexOf(if (t.blank) '?' else t.letter)
            if (i < 0) return null
            r.removeAt(i)
        }
        return r.joinToString("")
    }

    /** Up to [limit] legal plays from a rack, best score first, searched within [budgetMs]. Walks each line
        from every square that doesn't follow a played letter, following dictionary prefixes. */
    fun plays(rack: String, limit: Int = 40, budgetMs: Long = 4000): List<Play> {
        val n = Words.N
        // A single deadline covers the whole search; dig also stops once 4000 plays are stored.
        val end = System.currentTimeMillis() + budgetMs
        val out = HashMap<String, Play>()   // keyed by the tiles laid
        val first = firstMove
        for (across in listOf(true, false)) {
            val d = if (across) 1 else n
            for (line in 0 until n) for (q in 0 until n) {
                if (System.currentTimeMillis() > end) break
                val sq0 = if (across) line * n + q else q * n + line
                // Starts only where the previous square in the line is empty, so a word never
                // begins in the middle of an existing run.
                if (q > 0 && board[sq0 - d] != '.') continue
                dig(end, out, n, across, line, first, sq0, q, "", rack, emptyList())
            }
        }
        // Results are sorted only here, so a search cut short by the deadline still returns the
        // best plays it found.
        return out.values.sortedByDescending { it.score }.take(limit)
    }

    private fun dig(
        end: Long, out: HashMap<String, Play>, n: Int, across: Boolean, line: Int, first: Boolean,
        sq0: Int, p: Int, word: String, left: String, put: List<Placed>
    ) {
        // p is the position along the line, word the letters so far, left the rack still unused
        // and put the tiles laid.
        if (System.currentTimeMillis() > end || out.size > 4000) return
        if (p >= n) return
        val sq = if (across) line * n + p else p * n + line
        val here = board[sq]
        if (here != '.') {   // passing over a played tile
            val w = word + here.uppercaseChar()
            if (Dict.prefix(w)) goAfter(p, n, across, sq, out, end, line, first, sq0, w, left, put)
            return
        }
        // on the first move, an across word starting past the centre star can't cover it
        if (first && put.isEmpty() && sq0 > Words.CENTER && across) return
        // toSet tries each distinct tile once, so two E's in the rack don't double the search; a
        // blank fans out to all 26 letters, each laid in lowercase by check.
        for (tile in left.toSet()) {
            val rest = left.replaceFirst(tile.toString(), "")
            val letters = if (tile == '?') ('A'..'Z').toList() else listOf(tile)
            for (L in letters) {
                val w = word + L
                if (!Dict.prefix(w)) continue
                goAfter(p, n, across, sq, out, end, line, first, sq0, w, rest, put + Placed(sq, L, tile == '?'))
            }
        }
    }
    private fun goAfter(p: Int, n: Int, across: Boolean, sq: Int, out: HashMap<String, Play>, end: Long, line: Int, first: Boolean, sq0: Int, w: String, left: String, put: List<Placed>) {
        // A word can end here only if the next square in the line is empty or off the board;
        // otherwise it would run into an existing letter.
        val afterFree = p + 1 >= n || board[if (across) sq + 1 else sq + n] == '.'
        if (afterFree && put.isNotEmpty() && w.length >= 2 && Dict.has(w)) {
            // Placements are sorted before forming the key, so the same set of tiles is checked
            // once however the search reached it.
            val key = put.sortedBy { it.sq }.joinToString { "" + it.sq + it.letter + it.blank }
            // check applies the full rules (joining, star, crosswords), so a dictionary word in
            // the line may still be dropped.
            if (!out.containsKey(key)) check(put).onSuccess { out[key] = it }
        }
        // Keeps going after recording, so longer words that extend this one are still found.
        dig(end, out, n, across, line, first, sq0, p + 1, w, left, put)
    }

    fun parse(said: String, rack: String): List<Placed>? {
        // "ACHE at H8 across" or "ACHE B4 down"
        val m = Regex("\\b([A-Za-z]{2,15})\\s+(?:at\\s+|from\\s+|on\\s+)?([A-Oa-o])\\s*(1[0-5]|[1-9])\\s+(across|down|horizontal\\w*|vertical\\w*)", RegexOption.IGNORE_CASE).find(said) ?: return null
        // For example, "ACHE at H8 across" gives col 7 and row 7.
        val word = m.groupValues[1].uppercase(); val col = m.groupValues[2].uppercase()[0] - 'A'
        val row = m.groupValues[3].toInt() - 1; val across = m.groupValues[4].lowercase().let { it.startsWith("across") || it.startsWith("horiz") }
        val left = rack.toMutableList(); val tiles = mutableListOf<Placed>()
        for ((i, ch) in word.withIndex()) {
            val r = if (across) row else row + i; val c = if (across) col + i else col
            // The regex limits the start square, but the word can still run off the right or
            // bottom edge.
            if (r >= Words.N || c >= Words.N) return null
            val sq = r * Words.N + c
            // A letter already on the board must match the word and uses no tile from the rack.
            if (board[sq] != '.') { if (board[sq].uppercaseChar() != ch) return null; continue } // existing letter
            val i2 = left.indexOf(ch)
            when {
                i2 >= 0 -> { left.removeAt(i2); tiles += Placed(sq, ch, false) }
                else -> { val b = left.indexOf('?'); if (b < 0) return null; left.removeAt(b); tiles += Placed(sq, ch, true) }
            }
        }
        // A word made only of existing letters gives an empty list, which check rejects.
        return tiles
    }

    /** Apply a move by whoever's turn it is, refill their rack and hand the turn over. */
    fun played(play: Play, who: String): WordsGame {
        // The mover's rack is chosen by myTurn; who is used only in the log line.
        val rack = if (myTurn) mine else theirs
        // If the tiles aren't in the rack, the game comes back unchanged.
        val after = takeFrom(rack, play.tiles) ?: return this
        val b = board.copyOf()
        for (t in play.tiles) b[t.sq] = if (t.blank) t.letter.lowercaseChar() else t.letter
        // Draws only what the bag still holds, so near the end the rack can stay short of seven.
        val drawn = bag.take(7 - after.length)
        val newRack = after + drawn; val newBag = bag.drop(drawn.length)
        val g = copy(
            board = b, bag = newBag,
            mine = if (myTurn) newRack else mine, theirs = if (myTurn) theirs else newRack,
            myScore = myScore + if (myTurn) play.score else 0,
            theirScore = theirScore + if (myTurn) 0 else play.score,
            myTurn = !myTurn, scoreless = 0,
            log = log + "$who: ${play.words.joinToString(", ")} (${play.score})"
        )
        // A mover who empties the bag and their rack ends the game, and finish(myTurn) credits
        // them with the other rack.
        return if (g.bag.isEmpty() && newRack.isEmpty()) g.finish(myTurn) else g // went out
    }

    /** swap = tiles put back & redrawn (costs the turn, only while the bag holds seven or more); blank = pass. */
    fun passed(who: String, swap: String = ""): WordsGame {
        val rack = if (myTurn) mine else theirs
        // A swap asked for with fewer than seven in the bag falls through to a plain pass.
        val g = if (swap.isNotEmpty() && bag.length >= 7) {
            val out = rack.toMutableList()
            // Any swapped letter missing from the rack returns the game unchanged.
            if (!swap.all { out.remove(it) }) return this
            val drawn = bag.take(swap.length)
            // New tiles come off the front of the bag before the returned ones go in, so a player
            // can't draw back their own tiles.
            val newBag = (bag.drop(swap.length) + swap).toMutableList().also { it.shuffle(SecureRandom()) }.joinToString("")
            val newRack = out.joinToString("") + drawn
            copy(bag = newBag, mine = if (myTurn) newRack else mine, theirs = if (myTurn) theirs else newRack,
                myTurn = !myTurn, scoreless = scoreless + 1, log = log + "$who swapped ${swap.length} tile${if (swap.length != 1) "s" else ""}")
        } else copy(myTurn = !myTurn, scoreless = scoreless + 1, log = log + "$who passed")
        // Six scoreless turns in a row end the game with no one credited for going out.
        return if (g.scoreless >= 6) g.finish(null) else g
    }

    private fun finish(outIsMine: Boolean?): WordsGame {
        val penMine = mine.sumOf { Words.value(it) }; val penTheirs = theirs.sumOf { Words.value(it) }
        return copy(myScore = myScore - penMine + if (outIsMine == true) penTheirs else 0,
            theirScore = theirScore - penTheirs + if (outIsMine == false) penMine else 0, over = true)
    }

    companion object {
        fun from(o: JSONObject): WordsGame {
            // Missing fields fall back to empty or zero, and the board is padded with empty
            // squares; myTurn defaults to true.
            val log = o.optJSONArray("log")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
            return WordsGame(
                id = o.optString("id"), agentKey = o.optString("agent"), agentName = o.optString("agentName"),
                board = o.optString("board").padEnd(225, '.').toCharArray(),
                bag = o.optString("bag"), mine = o.optString("mine"), theirs = o.optString("theirs"),
                myScore = o.optInt("myScore"), theirScore = o.optInt("theirScore"), myTurn = o.optBoolean("myTurn", true),
                scoreless = o.optInt("scoreless"), log = log, over = o.optBoolean("over"), updated = o.optLong("updated"),
                firstKey = o.optString("first"), firstName = o.optString("firstName")
            )
        }
        fun start(id: String, agentKey: String, agentName: String): WordsGame {
            // The bag must hold at least 14 tiles, or substring throws; the first seven go to me
            // and the next seven to the agent.
            val bag = Words.newBag()
            return WordsGame(
                id = id, agentKey = agentKey, agentName = agentName, board = CharArray(225) { '.' },
                bag = bag.drop(14), mine = bag.take(7), theirs = bag.substring(7, 14), myScore = 0, theirScore = 0,
                myTurn = true, scoreless = 0, log = emptyList(), over = false, updated = System.currentTimeMillis()
            )
        }
    }
}
