package com.pelnono.games

/**
 * A letter placed on board square [sq].
 */
data class Placed(val sq: Int, val letter: Char, val blank: Boolean)
