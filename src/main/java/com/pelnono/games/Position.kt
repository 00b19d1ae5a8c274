/*
 * Models one immutable chess position and derives every rule-dependent answer from it. fromFen and
 * fen convert to and from FEN text. pseudo generates moves while ignoring the mover's own king
 * safety. legal keeps only those moves whose result, built by play on a copied board, leaves that
 * king unattacked. san, parse and result all build on legal, and attacked is the shared
 * square-attack test used by move generation, check detection and castling.
 */
package com.pelnono.games

import kotlin.math.abs

/**
 * A complete chess position with real legality: full move generation, castling,
 * en passant, promotion, checkmate and stalemate detection. Board is 64 chars,
 * rank-major from a1 (index 0) to h8 (index 63); uppercase = White, '.' = empty.
 */
class Position(
    val board: CharArray,
    val whiteToMove: Boolean,
    /** Castling rights e.g. "KQkq", empty when none. */
    val castling: String,
    /** En passant target square index, or -1. */
    val ep: Int,
    val halfmove: Int,
    val fullmove: Int,
) {
    companion object {
        fun start() = fromFen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1")
        fun fromFen(fen: String): Position {
            // Missing trailing FEN fields fall back to the defaults below, so a placement-only
            // string yields White to move with no castling rights or en passant square.
            val p = fen.trim().split(Regex("\\s+"))
            val b = CharArray(64) { '.' }
            // Row i = 0 is rank 8, hence r = 7 - i. Each rank's digits and pieces must total eight
            // files, because f indexes the board directly.
            p[0].split('/').forEachIndexed { i, row ->
                var f = 0
                for (c in row) {
                    // A digit skips that many empty files; for example "3" advances f by 3.
                    if (c.isDigit()) f += c - '0'
                    else { val r = 7 - i; b[r * 8 + f] = c; f++ }
                }
            }
            return Position(
                b,
                (p.getOrElse(1) { "w" }) == "w",
                p.getOrElse(2) { "-" }.replace("-", ""),
                sqOf(p.getOrElse(3) { "-" }) ?: -1,
                p.getOrElse(4) { "0" }.toIntOrNull() ?: 0,
                p.getOrElse(5) { "1" }.toIntOrNull() ?: 1,
            )
        }
    }

    fun fen(): String {
        val rows = (7 downTo 0).joinToString("/") { r ->
            buildString {
                var empty = 0
                for (f in 0..7) {
                    val c = board[r * 8 + f]
                    // Runs of empty squares are counted and written as one digit before the next
                    // piece, so ". . . p" becomes "3p".
                    if (c == '.') empty++ else { if (empty > 0) append(empty); empty = 0; append(c) }
                }
                // Flushes a run that reaches the h-file, such as a fully empty rank written as
                // "8".
                if (empty > 0) append(empty)
            }
        }
        val side = if (whiteToMove) "w" else "b"
        val c = castling.ifEmpty { "-" }
        val e = if (ep < 0) "-" else sq(ep)
        return "$rows $side $c $e $halfmove $fullmove"
    }

    /**
     * Colour is read from letter case relative to the side to move; '.' belongs to neither side.
     */
    private fun mine(c: Char) = c != '.' && c.isUpperCase() == whiteToMove
    private fun theirs(c: Char) = c != '.' && c.isUpperCase() != whiteToMove

    /**
     * Reports whether any piece of colour byWhite attacks square s. It looks outward from s for
     * each piece kind rather than scanning the whole board.
     */
    fun attacked(s: Int, byWhite: Boolean): Boolean {
        val f = s % 8; val r = s / 8
        // Returns null when off-board, which ends slider rays and skips pawn, knight and king
        // probes.
        fun pieceAt(df: Int, dr: Int): Char? {
            val nf = f + df; val nr = r + dr
            return if (nf in 0..7 && nr in 0..7) board[nr * 8 + nf] else null
        }
        fun isKind(c: Char?, k: Char) = c != null && c != '.' && c.uppercaseChar() == k &&
            c.isUpperCase() == byWhite
        // Pawn attacks
        val dir = if (byWhite) -1 else 1
        // White pawns attack from one rank below the target, so for White dir is -1. For example,
        // a White pawn on d4 attacks e5, found from e5 at offset (-1, -1).
        if (isKind(pieceAt(-1, dir), 'P') || isKind(pieceAt(1, dir), 'P')) return true
        // Knights
        for ((df, dr) in listOf(1 to 2, 2 to 1, -1 to 2, -2 to 1, 1 to -2, 2 to -1, -1 to -2, -2 to -1))
            if (isKind(pieceAt(df, dr), 'N')) return true
        // King
        for (df in -1..1) for (dr in -1..1) if (df != 0 || dr != 0)
            if (isKind(pieceAt(df, dr), 'K')) return true
        // Sliders
        for ((dirs, kinds) in listOf(
            listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1) to setOf('R', 'Q'),
            listOf(1 to 1, 1 to -1, -1 to 1, -1 to -1) to setOf('B', 'Q'),
        )) for ((df, dr) in dirs) {
            var k = 1
            while (true) {
                val c = pieceAt(df * k, dr * k) ?: break
                // The first occupied square on a ray blocks it. If that square holds a matching
                // slider of the attacking colour, s is attacked; otherwise the ray stops.
                if (c != '.') { if (isKind(c, kinds.first()) || isKind(c, kinds.elementAt(1))) return true; break }
                k++
            }
        }
        return false
    }

    fun inCheck(): Boolean {
        // With no king of the side to move on the board, the position is never reported as in
        // check.
        val king = board.indexOf(if (whiteToMove) 'K' else 'k')
        return king >= 0 && attacked(king, !whiteToMove)
    }

    /**
     * Produces moves that obey piece movement but may leave the mover's own king attacked; legal
     * filters those out.
     */
    private fun pseudo(): List<Move> {
        val out = mutableListOf<Move>()
        for (s in 0..63) {
            val c = board[s]; if (!mine(c)) continue
            val f = s % 8; val r = s / 8
            when (c.uppercaseChar()) {
                'P' -> {
                    val dir = if (whiteToMove) 1 else -1
                    val start = if (whiteToMove) 1 else 6
                    val promoRow = if (whiteToMove) 7 else 0
                    fun addMoves(t: Int) {
                        // A move reaching the last rank expands into four moves, one per promotion
                        // piece, with the piece cased by colour.
                        if (t / 8 == promoRow) for (p in "QRBN") out += Move(s, t, if (whiteToMove) p else p.lowercaseChar())
                        else out += Move(s, t)
                    }
                    // push
                    val t1 = s + dir * 8
                    if (t1 in 0..63 && board[t1] == '.') {
                        addMoves(t1)
                        // A double push needs both squares empty and is only tried from the start
                        // rank, so s + 16 stays on the board. For example, e2 (12) can push to e4
                        // (28).
                        if (r == start && board[s + dir * 16] == '.') out += Move(s, s + dir * 16)
                    }
                    // captures
                    for (df in listOf(-1, 1)) {
                        // The file check stops captures wrapping from the a-file to the h-file.
                        val nf = f + df; if (nf !in 0..7) continue
                        val t = s + dir * 8 + df
                        if (t !in 0..63) continue
                        // A move onto the en passant square counts as a capture even though that
                        // square is empty.
                        if (theirs(board[t])) addMoves(t)
                        else if (t == ep) addMoves(t)
                    }
                }
                'N' -> for ((df, dr) in listOf(1 to 2, 2 to 1, -1 to 2, -2 to 1, 1 to -2, 2 to -1, -1 to -2, -2 to -1)) {
                    val nf = f + df; val nr = r + dr
                    if (nf in 0..7 && nr in 0..7) { val t = nr * 8 + nf; if (!mine(board[t])) out += Move(s, t) }
                }
                'K' -> {
                    for (df in -1..1) for (dr in -1..1) {
                        if (df == 0 && dr == 0) continue
                        val nf = f + df; val nr = r + dr
                        if (nf in 0..7 && nr in 0..7) { val t = nr * 8 + nf; if (!mine(board[t])) out += Move(s, t) }
                    }
                    // castling
                    val home = if (whiteToMove) 4 else 60
                    // Castling is tried only from e1 or e8 while not in check. The king's two
                    // transit squares must be empty and unattacked. Queenside also needs the
                    // b-file square empty, though that square is not tested for attack. Rook
                    // presence is not checked here; it relies on rights being dropped whenever a
                    // rook corner is moved from or captured on.
                    if (s == home && !attacked(s, !whiteToMove)) {
                        val k = if (whiteToMove) 'K' else 'k'; val q = if (whiteToMove) 'Q' else 'q'
                        if (k in castling && board[s + 1] == '.' && board[s + 2] == '.' &&
                            !attacked(s + 1, !whiteToMove) && !attacked(s + 2, !whiteToMove)) out += Move(s, s + 2)
                        if (q in castling && board[s - 1] == '.' && board[s - 2] == '.' && board[s - 3] == '.' &&
                            !attacked(s - 1, !whiteToMove) && !attacked(s - 2, !whiteToMove)) out += Move(s, s - 2)
                    }
                }
                else -> {
                    val dirs = when (c.uppercaseChar()) {
                        'B' -> listOf(1 to 1, 1 to -1, -1 to 1, -1 to -1)
                        'R' -> listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)
                        else -> listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1, 1 to 1, 1 to -1, -1 to 1, -1 to -1)
                    }
                    for ((df, dr) in dirs) {
                        var k = 1
                        while (true) {
                            val nf = f + df * k; val nr = r + dr * k
                            if (nf !in 0..7 || nr !in 0..7) break
                            val t = nr * 8 + nf
                            // A ray stops before an own piece. It includes the first enemy piece
                            // as a capture and then stops.
                            if (mine(board[t])) break
                            out += Move(s, t)
                            if (board[t] != '.') break
                            k++
                        }
                    }
                }
            }
        }
        return out
    }

    /**
     * Each candidate move is played on a copy, then tested from the new position's point of view.
     */
    fun legal(): List<Move> = pseudo().filter { m ->
        val after = play(m)
        !after.wasLeftInCheck()
    }
    private fun wasLeftInCheck(): Boolean {
        // The side that just moved is the one not to move now; its king must not be attacked.
        val king = board.indexOf(if (whiteToMove) 'k' else 'K')
        return king >= 0 && attacked(king, whiteToMove)
    }

    /**
     * Returns a new position; the board is copied, so the current one is left unchanged.
     */
    fun play(m: Move): Position {
        val b = board.copyOf()
        val c = b[m.from]
        val captured = b[m.to]
        // A promotion replaces the pawn with m.promo, which pseudo already cased by colour.
        b[m.to] = m.promo ?: c
        b[m.from] = '.'
        // en passant capture
        if (c.uppercaseChar() == 'P' && m.to == ep) b[m.to + if (whiteToMove) -8 else 8] = '.'
        // castling rook move
        if (c.uppercaseChar() == 'K' && abs(m.to - m.from) == 2) {
            // Kingside, the king goes e1 to g1 (4 to 6) and the rook goes h1 to f1 (7 to 5).
            // Queenside, the rook goes a1 to d1 (0 to 3).
            if (m.to > m.from) { b[m.from + 1] = b[m.from + 3]; b[m.from + 3] = '.' }
            else { b[m.from - 1] = b[m.from - 4]; b[m.from - 4] = '.' }
        }
        var rights = castling
        if (c == 'K') rights = rights.dropRights('K', 'Q')
        if (c == 'k') rights = rights.dropRights('k', 'q')
        // Any move from or to a rook corner removes the matching right, which covers both rook
        // moves and rook captures.
        for (s in listOf(m.from, m.to)) when (s) { 0 -> rights = rights.dropRights('Q'); 7 -> rights = rights.dropRights('K')
            56 -> rights = rights.dropRights('q'); 63 -> rights = rights.dropRights('k') }
        // After a double push the new en passant square is the midpoint, so e2 to e4 gives (12 +
        // 28) / 2 = 20, which is e3.
        val newEp = if (c.uppercaseChar() == 'P' && abs(m.to - m.from) == 16) (m.from + m.to) / 2 else -1
        // The halfmove clock resets on pawn moves and captures. The fullmove number rises only
        // after Black moves.
        return Position(b, !whiteToMove, rights, newEp,
            if (c.uppercaseChar() == 'P' || captured != '.') 0 else halfmove + 1,
            if (whiteToMove) fullmove else fullmove + 1)
    }
    private fun String.dropRights(vararg x: Char) = filterNot { it in x }

    /** SAN text for a legal move (with check/mate suffix). */
    fun san(m: Move): String {
        val c = board[m.from]; val p = c.uppercaseChar()
        // En passant is flagged as a capture even though the target square is empty.
        val cap = board[m.to] != '.' || (p == 'P' && m.to == ep)
        val core = when {
            p == 'K' && m.to - m.from == 2 -> "O-O"
            p == 'K' && m.from - m.to == 2 -> "O-O-O"
            else -> {
                val sb = StringBuilder()
                if (p == 'P') {
                    // Pawn captures are prefixed with the origin file, so a pawn from e4 capturing
                    // on d5 gives "exd5".
                    if (cap) sb.append('a' + m.from % 8).append("x")
                    sb.append(sq(m.to))
                    m.promo?.let { sb.append('=').append(it.uppercaseChar()) }
                } else {
                    sb.append(p)
                    // Rivals are other legal moves by an identical piece to the same square. The
                    // origin file is used if it is unique, otherwise the rank, otherwise the full
                    // square. For example, knights on b1 and f1 both reaching d2 give "Nbd2".
                    val rivals = legal().filter { it.to == m.to && it.from != m.from && board[it.from] == c }
                    if (rivals.isNotEmpty()) {
                        when {
                            rivals.none { it.from % 8 == m.from % 8 } -> sb.append('a' + m.from % 8)
                            // Rank index 0 maps to '1', so a rook on rank index 2 appends '3'.
                            rivals.none { it.from / 8 == m.from / 8 } -> sb.append('1' + m.from / 8)
                            else -> sb.append(sq(m.from))
                        }
                    }
                    if (cap) sb.append("x")
                    sb.append(sq(m.to))
                }
                sb.toString()
            }
        }
        val after = play(m)
        // A check with no legal reply becomes mate.
        val suffix = if (after.inCheck()) { if (after.legal().isEmpty()) "#" else "+" } else ""
        return core + suffix
    }

    /** Resolve a user-typed move (UCI like "e2e4"/"e7e8q" or SAN like "e4","Nxe5") to a legal Move. */
    fun parse(text: String): Move? {
        val moves = legal()
        // "0-0-0" is rewritten before "0-0"; in the other order it would become "O-O-0".
        val t = text.trim().trim('.', ',', ';', ':', '!', '?', '"', '\'', '(', ')').replace("0-0-0", "O-O-O").replace("0-0", "O-O")
        // UCI
        Regex("^[a-h][1-8][a-h][1-8][qrbn]?$", RegexOption.IGNORE_CASE).find(t)?.let { m ->
            val u = m.value.lowercase()
            // Four-character input that matches no move retries with "q", so "e7e8" promotes to a
            // queen.
            return moves.firstOrNull { it.uci() == u } ?: moves.firstOrNull { it.uci() == u + "q" }
        }
        // SAN match (loose)
        return moves.firstOrNull { san(it).replace("+", "").replace("#", "")
            .replace("x", "").replace("=", "") ==
            t.replace("+", "").replace("#", "").replace("x", "").replace("=", "") }
    }

    /** null = game continues; otherwise the terminal result text. */
    fun result(): String? {
        // Draws by the fifty-move rule and by insufficient material are checked only while moves
        // remain.
        if (legal().isNotEmpty()) {
            if (halfmove >= 100) return "Draw by the fifty-move rule"
            val pieces = board.filter { it != '.' }.map { it.uppercaseChar() }.sorted().joinToString("")
            // The sorted piece letters cover king against king, king and bishop against king, and
            // king and knight against king.
            if (pieces == "KK" || pieces == "BKK" || pieces == "KKN") return "Draw: neither side can checkmate"
            return null
        }
        // With no legal moves, the side to move has lost if it is in check; otherwise the game is
        // stalemate.
        return if (inCheck()) if (whiteToMove) "Checkmate. Black wins" else "Checkmate. White wins"
        else "Stalemate. A draw"
    }
}
