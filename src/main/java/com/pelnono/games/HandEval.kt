/*
 * Classifies poker hands. `five` rates exactly five cards into a `HandRank`, with tiebreak ranks
 * and the cards reordered by group size and then rank. `best` passes every 5-card subset of 5 to 7
 * cards through `five` and keeps the highest by `HandValue` comparison.
 */
package com.pelnono.games

/** Evaluates poker hands. */
object HandEval {
    fun five(cards: List<Card>): HandValue {
        require(cards.size == 5)
        val ranks = cards.map { it.rank }.sortedDescending()
        val flush = cards.all { it.suit == cards[0].suit }
        // straight high card, 0 if none: the ace plays low in A-5, which counts as 5 high
        val distinct = ranks.distinct()
        // Five distinct ranks spanning exactly 4 form a straight: 9,8,7,6,5 gives 9. The wheel
        // A,5,4,3,2 spans 12, so it is matched separately and gets 5.
        val straight = if (distinct.size == 5 && ranks[0] - ranks[4] == 4) ranks[0]
        else if (distinct == listOf(14, 5, 4, 3, 2)) 5 else 0

        // Groups are ordered by count and then by rank. For K,K,4,4,9 this gives 13(2), 4(2),
        // 9(1), so the tiebreak is [13,4,9].
        val groups = ranks.groupingBy { it }.eachCount().entries
            .sortedWith(compareByDescending<Map.Entry<Int, Int>> { it.value }.thenByDescending { it.key })
        val tiebreak = groups.map { it.key }
        val ordered = cards.sortedWith(
            compareByDescending<Card> { c -> groups.first { it.key == c.rank }.value }
                .thenByDescending { it.rank },
        )
        return when {
            // Branch order sets precedence. Straight flush is tested before quads, and a straight
            // flush with ace high becomes royal.
            straight > 0 && flush -> HandValue(if (straight == 14) HandRank.RoyalFlush else HandRank.StraightFlush, listOf(straight), ordered)
            groups[0].value == 4 -> HandValue(HandRank.Quads, tiebreak, ordered)
            groups[0].value == 3 && groups[1].value == 2 -> HandValue(HandRank.FullHouse, tiebreak, ordered)
            flush -> HandValue(HandRank.Flush, ranks, ordered)
            straight > 0 -> HandValue(HandRank.Straight, listOf(straight), ordered)
            groups[0].value == 3 -> HandValue(HandRank.Trips, tiebreak, ordered)
            groups[0].value == 2 && groups[1].value == 2 -> HandValue(HandRank.TwoPair, tiebreak, ordered)
            groups[0].value == 2 -> HandValue(HandRank.OnePair, tiebreak, ordered)
            else -> HandValue(HandRank.HighCard, ranks, ordered)
        }
    }

    /** Best 5-card value among 5..7 cards. */
    fun best(cards: List<Card>): HandValue {
        require(cards.size in 5..7)
        var best: HandValue? = null
        val n = cards.size
        // Nested ascending indices visit each subset once: 21 for seven cards, 6 for six, 1 for
        // five.
        for (a in 0 until n) for (b in a + 1 until n) for (c in b + 1 until n)
            for (d in c + 1 until n) for (e in d + 1 until n) {
                val v = five(listOf(cards[a], cards[b], cards[c], cards[d], cards[e]))
                if (best == null || v > best) best = v
            }
        // This is non-null because at least one subset always runs.
        return best!!
    }
}
