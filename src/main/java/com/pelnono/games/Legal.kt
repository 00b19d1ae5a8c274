package com.pelnono.games

/**
 * No checks here, so minTo and maxTo are used as given.
 */
data class Legal(
    val toCall: Int,      // chips needed to call
    val call: Int,
    val canRaise: Boolean,
    val minTo: Int,       // minimum total bet/raise-to
    val maxTo: Int,       // maximum total bet/raise-to
    val isBet: Boolean,   // opening bet vs raise
)
