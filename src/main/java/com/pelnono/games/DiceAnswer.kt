package com.pelnono.games

/**
 * A bid, possibly none, and the reason given for it.
 */
data class DiceAnswer(val bid: Bid?, val why: String)
