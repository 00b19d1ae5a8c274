package com.pelnono.games

/** What a challenge revealed: who challenged whose bid, the count, the loser and all hands. */
data class DiceReveal(
    val round: Int,
    val challenger: Int,
    val bidder: Int,
    val bid: Bid,
    val counted: Int,
    val loser: Int,
    val hands: List<List<Int>>,
)
