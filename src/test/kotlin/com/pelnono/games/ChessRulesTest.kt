/*
 * Checks Position's move rules through FEN strings. go parses and plays moves in turn, and sans
 * collects the SAN of every legal move, so legality is tested by membership in that set. A move
 * that fails to parse makes go throw through !!. A null from parse is how ambiguous or illegal
 * text shows up. Result texts, halfmove counts, castling rights and the taken helper are checked
 * against hand-worked positions.
 */
package com.pelnono.games

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChessRulesTest {
    private fun fen(f: String) = Position.fromFen(f)
    private fun Position.go(vararg ms: String) = ms.fold(this) { p, m -> p.play(p.parse(m)!!) }
    private fun Position.sans() = legal().map { san(it) }.toSet()

    @Test fun startFenAndCastlingRights() {
        val start = Position.start()
        assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", start.fen())
        assertEquals(20, start.legal().size)
        // After e4 the FEN carries e3 as the en-passant square with Black to move, and both
        // counters stay unchanged.
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", start.go("e4").fen())
        val open = fen("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1")
        assertTrue(open.sans().containsAll(listOf("O-O", "O-O-O")))
        // Castling written with zeros still parses. The quiet king move raises halfmove to 1, and
        // fullmove stays 1 until Black moves.
        val castled = open.go("0-0")
        assertEquals("r3k2r/8/8/8/8/8/8/R4RK1 b kq - 1 1", castled.fen())
        // Moving the h1 rook loses K. Taking the a8 rook from a1 loses both Q and q. A king move
        // loses both white rights.
        assertEquals("Qkq", open.go("h1h2").castling)
        assertEquals("Kk", open.go("a1a8").castling)
        assertEquals("kq", open.go("Kd1").castling)
        // Not out of, through or into check.
        for (f in listOf("4k3/8/8/8/8/8/4r3/4K2R", "r3k2r/8/8/8/8/8/5r2/R3K2R", "4k1r1/8/8/8/8/8/8/4K2R"))
            // In order, a rook checks the king, a rook watches f1, and a rook watches g1.
            assertFalse(f, "O-O" in fen("$f w KQkq - 0 1").sans())
        // A rook on f2 attacks none of e1, d1 or c1, so queenside castling stays legal.
        assertTrue("O-O-O" in fen("r3k2r/8/8/8/8/8/5r2/R3K2R w KQkq - 0 1").sans())
    }

    @Test fun enPassantAndPromotion() {
        // exd6 is legal only while the FEN names d6. Playing it removes the d5 pawn and resets
        // halfmove to 0.
        val p = fen("4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 1")
        assertTrue("exd6" in p.sans())
        assertEquals("4k3/8/3P4/8/8/8/8/4K3 b - - 0 1", p.go("exd6").fen())
        assertFalse("exd6" in fen("4k3/8/8/3pP3/8/8/8/4K3 w - - 0 1").sans())

        val q = fen("4k3/1P6/8/8/8/8/8/4K3 w - - 0 1")
        // Promotions come in the order Q, R, B, N. Only the queen and the rook give check along
        // the eighth rank.
        assertEquals(listOf("b8=Q+", "b8=R+", "b8=B", "b8=N"), q.legal().filter { it.from == sqOf("b7") }.map { q.san(it) })
        // Coordinates without a letter promote to a queen. The promotion letter is lowercase for
        // Black.
        assertEquals('Q', q.parse("b7b8")!!.promo)
        assertEquals('N', q.parse("b7b8n")!!.promo)
        assertEquals('R', q.parse("b8=R")!!.promo)
        assertEquals("1Q2k3/8/8/8/8/8/8/4K3 b - - 0 1", q.go("b8=Q").fen())
        assertEquals('q', fen("4k3/8/8/8/8/8/1p6/4K3 b - - 0 1").parse("b2b1")!!.promo)
    }

    @Test fun checkMateStalemateAndDraws() {
        val fool = Position.start().go("f3", "e5", "g4")
        assertEquals("Qh4#", fool.san(fool.parse("Qh4")!!))
        val mated = fool.go("Qh4")
        assertTrue(mated.inCheck())
        // For fool's mate the SAN gains #, and result names the winner. Before the mate, result is
        // null.
        assertEquals("Checkmate. Black wins", mated.result())
        assertNull(fool.result())
        assertEquals("Bb5+", Position.start().go("e4", "d6").let { it.san(it.parse("f1b5")!!) })
        assertEquals("Stalemate. A draw", fen("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1").result())
        // A halfmove count of 100 draws and 99 does not. A quiet rook move takes 99 to 100, while
        // a capture resets the count to 0.
        assertEquals("Draw by the fifty-move rule", fen("4k3/8/8/8/8/8/8/R3K3 w - - 100 80").result())
        assertNull(fen("4k3/8/8/8/8/8/8/R3K3 w - - 99 80").result())
        assertEquals(100, fen("4k3/8/8/8/8/8/8/R3K3 w - - 99 80").go("Ra2").halfmove)
        assertEquals(0, fen("4k3/p7/8/8/8/8/8/R3K3 w - - 99 80").go("Rxa7").halfmove)
        // King and bishop against a lone king is a draw.
        assertEquals("Draw: neither side can checkmate", fen("4k3/8/8/8/8/8/8/2B1K3 w - - 0 1").result())
    }

    @Test fun sanDisambiguatesAndParsesLoosely() {
        val n = fen("4k3/8/8/8/8/8/8/1N2KN2 w - - 0 1")
        // Knights on b1 and f1 both reach d2, so SAN adds the file and a bare Nd2 parses to null.
        assertTrue(n.sans().containsAll(listOf("Nbd2", "Nfd2")))
        assertEquals(Move(sqOf("f1")!!, sqOf("d2")!!), n.parse("Nfd2"))
        assertNull(n.parse("Nd2"))
        // Rooks on a1 and a5 share a file, so the rank tells them apart.
        assertTrue(fen("4k3/8/8/R7/8/8/8/R3K3 w - - 0 1").sans().containsAll(listOf("R1a3", "R5a3")))
        // Queens on a1, a3 and c1 all reach b2. The a1 queen shares a file with a3 and a rank with
        // c1, so both its file and rank are written.
        assertTrue("Qa1b2" in fen("4k3/8/8/8/8/Q7/8/Q1Q1K3 w - - 0 1").sans())

        val p = Position.start().go("e4", "e5", "Nf3", "Nc6", "Bc4", "Nf6", "Ng5", "d5")
        assertEquals("exd5", p.san(p.parse("e4d5")!!))
        // A pawn capture may leave out the x.
        assertEquals(p.parse("exd5"), p.parse("ed5"))
        // These loose forms all parse to the same move: a capture mark, an annotation, coordinates
        // in any case, a trailing comma, or brackets.
        for (said in listOf("Nxf7", "Nf7!", "g5f7", "G5F7", "Nxf7,", "(Nxf7)")) assertEquals(said, Move(sqOf("g5")!!, sqOf("f7")!!), p.parse(said))
        // Moves no piece can make, a pawn that has already left its square, empty text and plain
        // words all give null.
        for (said in listOf("Nf8", "e2e4", "", "Ke3", "hello")) assertNull(said, p.parse(said))
        // What a side has taken, for its bar.
        val t = Position.start().go("e4", "d5", "exd5", "Qxd5", "Nc3", "Qxa2", "Rxa2")
        // taken lists the opponent's pieces a side captured. White took a pawn and then the queen,
        // shown as qp with the queen first. Black took two pawns, PP.
        assertEquals("qp", taken(t, true))
        assertEquals("PP", taken(t, false))
    }
}
