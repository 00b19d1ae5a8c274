package com.pelnono.games

/** A poker game's state around its [PokerTable]. */
data class PokerGame(
    val id: String,
    val table: PokerTable,
    val updated: Long,
    val showAll: Boolean = false,
) {
    /** True when no human holds a seat. */
    val watching: Boolean get() = table.seats.none { it.human }
}
