package com.pelnono.games

/** A chosen move, with how many wrong answers preceded it and whether it was played for. */
data class DicePlay(val bid: Bid?, val why: String, val wrong: Int, val fellBack: Boolean)
