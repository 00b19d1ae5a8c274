package com.pelnono.games

/** A move from one square to another (0 = a1 … 63 = h8); promo is the piece promoted to, upper
 *  case for White. */
data class Move(val from: Int, val to: Int, val promo: Char? = null) {
    /** Long algebraic form: "e2e4", "e7e8q". */
    fun uci(): String = sq(from) + sq(to) + (promo?.lowercaseChar()?.toString() ?: "")
}
