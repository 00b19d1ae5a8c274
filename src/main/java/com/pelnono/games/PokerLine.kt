package com.pelnono.games

/** One recorded line of the table's story. */
data class PokerLine(val hand: Int, val seat: Int, val what: String, val amount: Int = 0, val why: String = "", val ms: Long = 0, val cards: String = "")
