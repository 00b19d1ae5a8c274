package com.pelnono.games

import java.security.SecureRandom
import java.util.Random

/**
 * The dice engine: rolling a cup of dice and counting faces across hands.
 * The randomness is injectable.
 */
object Dice {
    fun roll(n: Int, random: Random = SecureRandom()): List<Int> =
        List(n) { random.nextInt(6) + 1 }

    /**
     * How many dice show [face]. Ones are wild except when the claim is
     * about ones themselves.
     */
    fun count(hands: List<List<Int>>, face: Int, onesWild: Boolean): Int =
        hands.sumOf { it.count { d -> d == face || (onesWild && face != 1 && d == 1) } }
}
