package com.pelnono.games

/**
 * A 5-card hand value. [ties] are tiebreakers descending: group ranks by group size
 * (quads then kicker, etc.), the straight's high card, or raw card ranks for
 * high-card/flush. Compared through [score]; higher = better.
 */
data class HandValue(val rank: HandRank, val ties: List<Int>, val cards: List<Card>) : Comparable<HandValue> {
    /** Pack into a single comparable long: rank category + 5 tiebreaker digits. */
    val score: Long
        get() {
            val padded = ties + List(5 - ties.size) { 0 }
            var s = rank.ordinal.toLong()
            // Base 15 keeps ranks 2..14 as separate digits. Pair of kings, A-9-4 kickers: ties
            // [13,14,9,4,0], score 1466835.
            for (t in padded) s = s * 15 + t
            return s
        }
    override fun compareTo(other: HandValue): Int = score.compareTo(other.score)
}
