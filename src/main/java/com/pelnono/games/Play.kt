package com.pelnono.games

data class Play(
    val tiles: List<Placed>,
    val words: List<String>,   // main word first
    val score: Int,
) {
    /**
     * Human-readable place and direction of the move: the square where the
     * main word starts and whether it runs across or down.
     */
    fun describe(board: CharArray): String {
        // A single tile can be ambiguous — it could extend either way. Prefer
        // across if there's a filled neighbour on the row.
        val across = if (tiles.size == 1) {
            val s = tiles[0].sq
            // Squares are numbered row by row, 15 to a row: square 17 is row 1, column 2.
            val col = s % Words.N
            (col > 0 && board[s - 1] != '.') || (col < 14 && board[s + 1] != '.')
        } else {
            // Two or more tiles in one row mean across. Tiles in one column, or spread over rows,
            // are reported as down.
            tiles.map { it.sq / Words.N }.distinct().size == 1 && tiles.size > 1
        }
        // The reported start reaches to the actual beginning of the word rather
        // than just the first placed tile.
        val start = start(board, across)
        return "${words.first()} at ${Words.name(start)}${if (across) " across" else " down"}"
    }

    /** First square of the main word: walks back from the lowest placed tile while the squares are filled. */
    private fun start(board: CharArray, across: Boolean): Int {
        val step = if (across) 1 else Words.N
        var s = tiles.minOf { it.sq }
        while (true) {
            val prev = s - step
            // The walk stops at the top of the board, at an empty square, or, when across, at a
            // row boundary. Without the row check, a word starting in column 0 would run on into
            // the end of the row above.
            if (prev < 0 || (across && prev / Words.N != s / Words.N) || board[prev] == '.') return s
            s = prev
        }
    }
}
