package com.pelnono.games

// A seat at the table. key = "" for the human player.
class Seat(var name: String, val key: String, var chips: Int) {
    /**
     * An empty key marks the human player; every other seat has a non-empty key.
     */
    val human: Boolean get() = key.isEmpty()
    var hole: List<Card> = emptyList()
    var bet = 0          // wagered this street
    var put = 0          // total into the pot this hand
    var folded = false
    var allIn = false
    var acted = false
    var inHand = false
    var mayRaise = true
    var thinkMs = 0L
    var illegal = 0
}
