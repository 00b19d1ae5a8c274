/*
 * Models a bluff-dice game as an immutable value: every action returns a new copy. start deals
 * five dice to each of 2 to 6 players and picks a random opener. bid logs a move and passes the
 * turn to the next seat that has dice. challenge counts matching dice across every hand, removes
 * one die from the loser, rerolls the rest and starts a new round. The bid properties read only
 * the current round from the move log, so raising round is what clears the bidding.
 */
package com.pelnono.games

import java.security.SecureRandom
import java.util.Random

data class DiceGame(
    val id: String,
    val players: List<DicePlayer> = emptyList(),
    val onesWild: Boolean = false,
    val started: Boolean = false,
    val round: Int = 1,
    val turn: Int = 0,
    val moves: List<DiceMove> = emptyList(),
    val reveals: List<DiceReveal> = emptyList(),
    val updated: Long = 0L
) {
    /**
     * Filtering by round means current becomes null as soon as a challenge increments round.
     */
    val bids: List<DiceMove> get() = moves.filter { it.round == round && it.bid != null }
    val current: Bid? get() = bids.lastOrNull()?.bid
    val bidder: Int? get() = bids.lastOrNull()?.player
    val total: Int get() = players.sumOf { it.dice.size }
    val alive: List<Int> get() = players.indices.filter { players[it].dice.isNotEmpty() }
    /**
     * A game that was never started has no winner, even if only one player holds dice.
     */
    val winner: Int? get() = if (started) alive.singleOrNull() else null
    val over: Boolean get() = winner != null
    val watching: Boolean get() = players.none { it.human }

    fun start(random: Random = SecureRandom()): DiceGame {
        require(players.size in 2..6) { "Bluff Dice needs 2 to 6 players." }
        return copy(
            players = players.map { it.copy(dice = Dice.roll(5, random), wrong = 0) },
            started = true,
            round = 1,
            turn = random.nextInt(players.size),
            moves = emptyList(),
            reveals = emptyList()
        )
    }

    fun problem(b: Bid): String? = when {
        b.face !in 1..6 -> "A face must be 1 to 6."
        b.qty < 1 -> "A bid must be at least one die."
        b.qty > total -> "There are only $total dice on the table."
        !b.beats(current) -> "It must be higher than the current bid, ${current!!.english()}: more dice, or the same number of dice and a higher face."
        else -> null
    }

    fun allowed(b: Bid): Boolean = started && !over && problem(b) == null

    fun lowest(): Bid? {
        val c = current ?: return Bid(1, 1)
        // Example: 3 fives becomes 3 sixes, and 3 sixes becomes 4 ones; null is returned when that
        // step fails problem, for example by exceeding the dice on the table.
        val next = if (c.face < 6) Bid(c.qty, c.face + 1) else Bid(c.qty + 1, 1)
        return if (problem(next) == null) next else null
    }

    /**
     * Gives a suggestion only to the opener of a round.
     */
    fun fallback(): Bid? = if (current == null) lowest() else null

    // Next seat after i that still has dice; i itself if nobody else does.
    fun next(i: Int): Int {
        // Example: with 4 seats and i = 3 the seats checked are 0, 1, 2, then 3 itself.
        repeat(players.size) { step ->
            val candidate = (i + step + 1) % players.size
            if (players[candidate].dice.isNotEmpty()) return candidate
        }
        return i
    }

    fun bid(b: Bid, why: String = "", ms: Long = 0): DiceGame {
        require(allowed(b)) { problem(b) ?: "The game isn't going." }
        // The logged move keeps the old turn, because copy's arguments read this.turn before the
        // copy is made.
        return copy(turn = next(turn), moves = moves + DiceMove(round, turn, b, why, ms))
    }

    fun challenge(why: String = "", ms: Long = 0, random: Random = SecureRandom()): DiceGame {
        val b = current
        require(started && !over && b != null) { "There is no bid to challenge." }
        val bidderIndex = bidder!!
        val count = Dice.count(players.map { it.dice }, b.face, onesWild)
        // The challenger loses if the bid holds, otherwise the bidder does.
        val loser = if (count >= b.qty) turn else bidderIndex
        // The hands are saved before the loser's die is removed.
        val reveal = DiceReveal(round, turn, bidderIndex, b, count, loser, players.map { it.dice })
        val remaining = players.mapIndexed { index, player ->
            if (index == loser) player.copy(dice = player.dice.drop(1)) else player
        }.map { if (it.dice.isNotEmpty()) it.copy(dice = Dice.roll(it.dice.size, random)) else it }
        val after = copy(players = remaining, round = round + 1, moves = moves + DiceMove(round, turn, null, why, ms), reveals = reveals + reveal)
        // The loser opens the next round, unless they are out of dice.
        return after.copy(turn = if (remaining[loser].dice.isNotEmpty()) loser else after.next(loser))
    }

    fun wrongTry(i: Int, n: Int = 1): DiceGame = copy(players = players.mapIndexed { index, player ->
        if (index == i) player.copy(wrong = player.wrong + n) else player
    })

    /**
     * Sums time over this player's bids and challenges across all rounds.
     */
    fun thinking(i: Int): Long = moves.filter { it.player == i }.sumOf { it.ms }
}
