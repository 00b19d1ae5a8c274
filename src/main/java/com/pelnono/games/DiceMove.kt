package com.pelnono.games

/** One recorded move; [bid] is null when no bid was made. */
data class DiceMove(
    val round: Int,
    val player: Int,
    val bid: Bid?,
    val why: String,
    val ms: Long,
)
