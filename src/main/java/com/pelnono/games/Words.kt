package com.pelnono.games

import java.security.SecureRandom
import java.util.Random

// Word game rules as data: tile values, the bag and the board layout.

object Words {
    const val N = 15
    /**
     * Middle square index: row 7 * N + column 7 = 112, named H8.
     */
    const val CENTER = 112

    const val BLANK = '?'

    // A=1, B=3, C=3, D=2, E=1, F=4, G=2, H=4, I=1, J=8, K=5, L=1,
    // M=3, N=1, O=1, P=3, Q=10, R=1, S=1, T=1, U=1, V=4, W=4, X=8,
    // Y=4, Z=10.
    val VALUES = mapOf(
        'A' to 1, 'B' to 3, 'C' to 3, 'D' to 2, 'E' to 1, 'F' to 4,
        'G' to 2, 'H' to 4, 'I' to 1, 'J' to 8, 'K' to 5, 'L' to 1,
        'M' to 3, 'N' to 1, 'O' to 1, 'P' to 3, 'Q' to 10, 'R' to 1,
        'S' to 1, 'T' to 1, 'U' to 1, 'V' to 4, 'W' to 4, 'X' to 8,
        'Y' to 4, 'Z' to 10, BLANK to 0
    )

    // Classic tile counts.
    private const val COUNTS =
        "A9B2C2D4E12F2G3H2I9J1K1L4M2N6O8P2Q1R6S4T6U4V2W2X1Y2Z1?2"

    // Board multipliers as (row, column) pairs: 'T' and 'D' are triple and
    // double word squares (the center is a 'D'), 't' and 'd' are triple
    // and double letter squares, '.' is a plain square.
    val PREMIUM: CharArray = CharArray(N * N) { '.' }.apply {
        fun mark(c: Char, vararg rc: Int) {
            var i = 0
            // Arguments are read as (row, column) pairs; index = row * N + column, so (7, 7) gives
            // 112.
            while (i < rc.size) { this[rc[i] * N + rc[i + 1]] = c; i += 2 }
        }
        // triple word
        mark('T',
            0, 0, 0, 7, 0, 14, 7, 0, 7, 14, 14, 0, 14, 7, 14, 14)
        // double word
        mark('D', 1, 1, 2, 2, 3, 3, 4, 4,
            1, 13, 2, 12, 3, 11, 4, 10,
            13, 1, 12, 2, 11, 3, 10, 4,
            13, 13, 12, 12, 11, 11, 10, 10,
            7, 7)
        // triple letter
        mark('t', 1, 5, 1, 9, 5, 1, 5, 5, 5, 9, 5, 13,
            9, 1, 9, 5, 9, 9, 9, 13, 13, 5, 13, 9)
        // double letter
        mark('d', 0, 3, 0, 11, 2, 6, 2, 8, 3, 0, 3, 7, 3, 14,
            6, 2, 6, 6, 6, 8, 6, 12,
            7, 3, 7, 11,
            8, 2, 8, 6, 8, 8, 8, 12,
            11, 0, 11, 7, 11, 14, 12, 6, 12, 8, 14, 3, 14, 11)
    }

    // A fresh shuffled bag.
    fun newBag(random: Random = SecureRandom()): String {
        val tiles = ArrayList<Char>()
        // Each letter or blank is followed by its count, e.g. "E12" adds twelve E tiles; the
        // counts sum to 100.
        for (m in """([A-Z?])(\d+)""".toRegex().findAll(COUNTS))
            repeat(m.groupValues[2].toInt()) { tiles.add(m.groupValues[1][0]) }
        // SecureRandom by default; passing a seeded Random makes the bag order repeatable.
        tiles.shuffle(random)
        return tiles.joinToString("")
    }

    // Lowercase tiles score nothing.
    fun value(tile: Char): Int = if (tile.isLowerCase()) 0
        else VALUES[tile] ?: 0

    // "H8" style name for a square (letter = column, number = row).
    fun name(sq: Int): String = "" + ('A' + sq % N) + (sq / N + 1)
}
