/*
 * Models a playing card as rank 2–14 (14 is ace) and a suit index 0–3 that picks from the symbol
 * and "shdc" letter tables. `of` inverts the packed code over 0–51, so `deck` holds each card
 * once, while `parse` and `list` read cards back from text.
 */
package com.pelnono.games

data class Card(val rank: Int, val suit: Int) {
    val code: Int
        get() = (rank - 2) * 4 + suit
    val red: Boolean
        get() = suit == 1 || suit == 2
    val rankText: String
        get() = when (rank) {
            14 -> "A"
            13 -> "K"
            12 -> "Q"
            11 -> "J"
            10 -> "T"
            else -> rank.toString()
        }
    val face: String
        get() = if (rank == 10) "10" else rankText
    val suitMark: String
        get() = "♠♥♦♣"[suit].toString()
    override fun toString(): String = rankText + "shdc"[suit]

    companion object {
        fun of(code: Int): Card = Card(code / 4 + 2, code % 4)
        fun deck(): List<Card> = (0 until 52).map { of(it) }
        fun parse(s: String): Card? {
            val t = s.trim()
            if (t.length < 2) return null
            // The last character is the suit and the rest is the rank, so "10h" gives rank 10,
            // suit 1; `list` drops any token that fails here.
            val rank = when (t.dropLast(1).uppercase()) {
                "A" -> 14
                "K" -> 13
                "Q" -> 12
                "J" -> 11
                "T", "10" -> 10
                else -> t.dropLast(1).toIntOrNull()?.takeIf { it in 2..9 } ?: return null
            }
            val suit = when (t.last().lowercaseChar()) {
                's' -> 0
                'h' -> 1
                'd' -> 2
                'c' -> 3
                '♠' -> 0
                '♥' -> 1
                '♦' -> 2
                '♣' -> 3
                else -> return null
            }
            return Card(rank, suit)
        }
        fun list(s: String): List<Card> = s.split(Regex("[\\s,]+")).filter { it.isNotBlank() }.mapNotNull { parse(it) }
    }
}
