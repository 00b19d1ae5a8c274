package com.pelnono.games

import java.security.SecureRandom
import java.util.Random

/**
 * No-limit Texas hold'em as a state you advance one action at a time.
 *
 * Betting amounts are totals for the street, "raise to", the way a player says
 * them.
 */
class PokerTable(
    val seats: List<Seat>,
    val small: Int = 10,
    val big: Int = 20,
) {
    var hand: Int = 0                      // hands played so far
    var dealer = -1                        // seat of the dealer button
    var street = 4                         // 0 before the flop ... 3 river, 4 between hands
    var currentBet = 0                     // the most anyone has in this round
    var minRaise = big                     // the smallest legal raise increment

    var deck: MutableList<Card> = mutableListOf()
    val board: MutableList<Card> = mutableListOf()

    /** What has happened, in order, for the log and for the model to read back. */
    val log: MutableList<PokerLine> = mutableListOf()

    /** Every chip on the table, live and folded, in this hand. */
    val pot: Int get() = seats.sumOf { it.put }

    /** Whether the current hand has finished. */
    val handOver: Boolean get() = street == 4

    /** Whether the hand is over and fewer than two seats have chips left. */
    val gameOver: Boolean get() = handOver && seats.count { it.chips > 0 } < 2

    /** The seat whose turn it is. `-1` between hands. */
    var toAct: Int = -1

    private fun canAct(s: Seat) = s.inHand && !s.folded && !s.allIn
    private fun live(s: Seat) = s.inHand && !s.folded

    /** The next seat (starting after [from]) for which [ok] holds, around the table. */
    fun next(from: Int, ok: (Seat) -> Boolean): Int {
        val n = seats.size
        for (k in 1..n) {
            // Keeps the index in 0 until n even for a negative from, such as the -1 dealer before
            // the first hand.
            val i = ((from + k) % n + n) % n
            if (ok(seats[i])) return i
        }
        // -1 means no seat qualifies; callers test for it.
        return -1
    }

    /** Deals a fresh hand, unless the game is over, in which case it says so. */
    fun startHand(order: List<Card>? = null, rng: Random = SecureRandom()) {
        check(handOver) { "The hand isn't over." }
        seats.forEach { it.hole = emptyList(); it.folded = false; it.allIn = false
            // Seats with no chips sit the hand out.
            it.bet = 0; it.put = 0; it.acted = false; it.mayRaise = true; it.inHand = it.chips > 0 }
        check(seats.count { it.inHand } >= 2) { "The game is over." }
        hand++
        board.clear()
        deck = (order ?: Card.deck().shuffled(rng)).toMutableList()
        dealer = next(dealer) { it.inHand }
        // Heads-up, the dealer posts the small blind.
        val sb = if (seats.count { it.inHand } == 2) dealer else next(dealer) { it.inHand }
        val bb = next(sb) { it.inHand }
        street = 0
        currentBet = 0
        minRaise = big
        log.add(PokerLine(hand, -1, "deal"))
        post(sb, small, "sb")
        post(bb, big, "bb")
        // Taken from the posted bets because a short blind may post less than its size.
        currentBet = seats.maxOf { it.bet }
        // Two cards each, first to the small blind, round by round.
        repeat(2) {
            var i = sb
            // One card per seat in the hand each round, starting at the small blind.
            repeat(seats.count { it.inHand }) { seats[i].hole += deck.removeAt(0); i = next(i) { p -> p.inHand } }
        }
        // Action opens with the seat after the big blind.
        proceed(bb)
    }

    private fun post(i: Int, amount: Int, what: String) {
        val s = seats[i]
        // A blind larger than the stack posts what is left and goes all-in.
        val pay = minOf(amount, s.chips)
        s.chips -= pay; s.bet += pay; s.put += pay
        if (s.chips == 0) s.allIn = true
        log.add(PokerLine(hand, i, what, pay))
    }

    /** What seat [i] may do, and at what size. */
    fun legal(i: Int): Legal {
        val s = seats[i]
        val toCall = (currentBet - s.bet).coerceAtLeast(0)
        val maxTo = s.bet + s.chips
        // Raising needs chips beyond the call, no short all-in blocking it, and another seat that
        // could still answer.
        val canRaise = s.chips > toCall && s.mayRaise &&
            seats.indices.any { it != i && canAct(seats[it]) }
        // The minimum is capped at the stack so a short stack can still go all-in. Example:
        // currentBet 100 and minRaise 80 give minTo 180.
        val minTo = minOf(if (currentBet == 0) big else currentBet + minRaise, maxTo)
        // A call never costs more than the stack, so a short stack calls all-in for less.
        return Legal(toCall, minOf(toCall, s.chips), canRaise, minTo, maxTo, currentBet == 0)
    }

    /** The plain-English version handed to the model with every turn. */
    fun legalText(i: Int): String {
        val l = legal(i); val s = seats[i]
        val out = mutableListOf("fold")
        out.add(if (l.toCall == 0) "check" else "call ${l.call}" + if (l.call == s.chips) " (all-in)" else "")
        if (l.canRaise) {
            val verb = if (l.isBet) "bet" else "raise to"
            out.add(
                if (l.minTo < l.maxTo) "$verb N, where N is from ${l.minTo} to ${l.maxTo}"
                else "$verb ${l.maxTo} (all-in)"
            )
            out.add("all-in (${l.maxTo})")
        }
        return out.joinToString("; ")
    }

    /** Why an action would be refused, or null if it is legal. */
    fun problem(i: Int, act: Act): String? {
        if (handOver || i != toAct) return "It isn't your turn."
        val l = legal(i)
        return when (act) {
            Act.Fold -> null
            Act.Check -> if (l.toCall > 0) "You can't check: it costs ${l.call} to call." else null
            Act.Call -> null
            Act.AllIn -> null
            is Act.To -> when {
                !l.canRaise -> if (l.toCall > 0) "You can't raise now: call ${l.call} or fold."
                               else "You can't bet now: check or fold."
                act.amount > l.maxTo -> "You only have ${l.maxTo} chips in all for this round."
                act.amount <= currentBet -> "A raise must be to more than $currentBet."
                // All-in for the whole stack is allowed below the minimum.
                act.amount < l.minTo && act.amount != l.maxTo ->
                    if (l.isBet) "The smallest bet is ${l.minTo}." else "The smallest raise is to ${l.minTo}."
                else -> null
            }
        }
    }

    /**
     * Makes that move for [i]. [why] is the player's stated reason, kept on the
     * log line. Returns the refusal, or null.
     */
    fun act(i: Int, act: Act, why: String = "", ms: Long = 0L): String? {
        problem(i, act)?.let { return it }
        val s = seats[i]
        val l = legal(i)
        when {
            act == Act.Fold -> { s.folded = true; log.add(PokerLine(hand, i, "fold", 0, why, ms)) }
            // && binds tighter than ||, so a Call, or an all-in that cannot raise, becomes a check
            // whenever nothing is owed.
            act == Act.Check || (act == Act.Call || (act == Act.AllIn && !l.canRaise)) && l.toCall == 0 ->
                log.add(PokerLine(hand, i, "check", 0, why, ms))
            // Reached by Act.To, or by an all-in that can go past the current bet. Calls and
            // all-ins that cannot raise fall through to the call branch.
            act != Act.Call && (act != Act.AllIn || (l.maxTo > currentBet && l.canRaise)) -> {
                // A bet or raise to the amount named, or to everything for an all-in.
                val to = if (act is Act.To) act.amount else l.maxTo
                val wasBet = currentBet == 0
                val pay = to - s.bet
                s.chips -= pay; s.bet = to; s.put += pay
                if (s.chips == 0) s.allIn = true
                val raise = to - currentBet
                // Example: currentBet 20 and minRaise 20, raise to 60 gives raise 40, so the next
                // raise must be to at least 100. A bet from 0 counts its whole size as the raise.
                if (raise >= minRaise) {
                    // A full raise reopens the action to everyone.
                    minRaise = raise
                    seats.forEachIndexed { q, o -> if (q != i && canAct(o)) { o.acted = false; o.mayRaise = true } }
                } else {
                    // A short all-in raise: everyone acts again, but those who
                    // had already acted may not re-raise.
                    seats.forEachIndexed { q, o -> if (q != i && canAct(o)) { if (o.acted) o.mayRaise = false; o.acted = false } }
                }
                currentBet = to
                log.add(PokerLine(hand, i, if (s.allIn) "allin" else if (wasBet) "bet" else "raise", to, why, ms))
            }
            else -> {
                // A call, or an all-in that doesn't reach past the current bet.
                s.chips -= l.call; s.bet += l.call; s.put += l.call
                if (s.chips == 0) s.allIn = true
                // An all-in logs the street total, and a plain call logs the amount paid.
                log.add(PokerLine(hand, i, if (s.allIn) "allin" else "call",
                    if (s.allIn) s.bet else l.call, why, ms))
            }
        }
        s.acted = true
        proceed(i)
        return null
    }

    /** Folds [i] if it is the seat to act, logging it as [what]. */
    fun forceFold(i: Int, what: String = "forcedfold", why: String = "") {
        // Ignored unless it is this seat's turn, so a late timeout cannot fold anyone else.
        if (handOver || i != toAct) return
        seats[i].folded = true
        seats[i].acted = true
        log.add(PokerLine(hand, i, what, 0, why))
        proceed(i)
    }

    /** Decides, after a player acts, whether the hand moves on, the round ends, or action passes on. */
    private fun proceed(from: Int) {
        if (seats.count { live(it) } == 1) {
            // The uncalled excess goes back first, so the winner's take counts only chips others
            // matched.
            returnUncalled()
            // Everyone else folded: the last seat takes the pot.
            val w = seats.indexOfFirst { live(it) }
            val won = pot; seats[w].chips += won
            seats.forEach { it.bet = 0; it.put = 0 }
            log.add(PokerLine(hand, w, "win", won))
            street = 4
            toAct = -1
            return
        }
        // The next seat that still owes a call or has yet to act.
        val actors = seats.count { canAct(it) }
        // A seat must act if it owes chips, or if it has not acted and someone else can still
        // respond. A lone matched actor facing only all-ins is skipped.
        val n = next(from) { canAct(it) && (it.bet < currentBet || (!it.acted && actors > 1)) }
        if (n >= 0) { toAct = n; return }
        // The round is over.
        returnUncalled()
        // After the river, or once at most one seat can act, no more betting is possible, so the
        // board is run out.
        if (street == 3 || actors <= 1) {
            // Nobody left to act: run the board out to the river and show them.
            while (street < 3) deal()
            showdown()
        } else {
            deal()
            // After the flop, action opens left of the dealer.
            toAct = next(dealer) { canAct(it) }
        }
    }

    private fun deal() {
        seats.forEach { it.bet = 0; it.acted = false; it.mayRaise = true }
        currentBet = 0
        minRaise = big
        street++
        val n = if (street == 1) 3 else 1
        val cards = List(n) { deck.removeAt(0) }
        board += cards
        // Indexed by the new street, 1 to 3; slot 0 is never used.
        log.add(PokerLine(hand, -1, listOf("", "flop", "turn", "river")[street], cards = cards.joinToString(" ")))
    }

    /** A raise nobody called is handed back rather than added to the pot. */
    private fun returnUncalled() {
        val top = seats.maxOf { it.bet }
        val at = seats.indices.filter { seats[it].bet == top }
        // Only a single top bet can be uncalled. A tie, or no bets at all, returns nothing.
        if (at.size != 1 || top == 0) return
        val second = seats.filterIndexed { k, _ -> k != at[0] }.maxOf { it.bet }
        // Example: A is all-in for 500 this street and B can only call 200, so A gets 300 back.
        // This works on bet, not put, so it covers only the current street.
        val back = top - second
        if (back <= 0) return
        // Chips back mean the seat is no longer all-in.
        seats[at[0]].apply { bet -= back; put -= back; chips += back; if (chips > 0) allIn = false }
        log.add(PokerLine(hand, at[0], "back", back))
    }

    /** Splits the pot among the best hands still showing, side pots and all. */
    private fun showdown() {
        street = 4
        toAct = -1
        // Live seats clockwise from the dealer's left, which sets show order and odd-chip
        // priority.
        val order = (1..seats.size).map { (dealer + it) % seats.size }.filter { live(seats[it]) }
        val hands = order.associateWith { HandEval.best(seats[it].hole + board) }
        order.forEach { i ->
            log.add(PokerLine(hand, i, "show", 0, hands.getValue(i).rank.title, cards = seats[i].hole.joinToString(" ")))
        }
        // Pots are sliced by how much each hand was still able to win.
        val pots = sidePots(seats.map { it.put }, seats.map { live(it) })
        for ((amount, who) in pots) {
            // Every seat in who must be live; getValue throws for a seat with no hand.
            val best = who.maxOf { hands.getValue(it).score }
            val winners = order.filter { it in who && hands.getValue(it).score == best }
            // Odd chips go to the winners nearest the button's left.
            val share = amount / winners.size
            var odd = amount % winners.size
            winners.forEach { w ->
                val got = share + if (odd-- > 0) 1 else 0
                seats[w].chips += got
                log.add(PokerLine(hand, w, "win", got, hands.getValue(w).rank.title))
            }
        }
        // Cleared after paying out, so pot reads 0 between hands.
        seats.forEach { it.bet = 0; it.put = 0 }
    }

    /** What the model is told at a seat: only what it could observe. */
    fun view(i: Int): String {
        val me = seats[i]
        val sb = StringBuilder()
        sb.append("We are playing no-limit Texas Hold'em for play chips (no money).")
        sb.append(" Blinds $small/$big. Hand ${hand}.\n")
        sb.append("You are ${me.name}.\n")
        sb.append("Your cards: ${me.hole.joinToString(" ")}\n")
        sb.append("Board: ${if (board.isEmpty()) "no cards yet" else board.joinToString(" ")} (${streetName(street).lowercase()})\n")
        sb.append("Pot: $pot\n")
        sb.append("Players, in seat order:\n")
        seats.forEachIndexed { idx, s ->
            if (!s.inHand) return@forEachIndexed
            val tag = listOfNotNull(if (idx == dealer) "dealer" else null, if (s.folded) "folded" else null,
                if (s.allIn) "all-in" else null, if (idx == i) "you" else null)
            sb.append("- ${s.name}: ${s.chips} chips, ${s.bet} bet this round${if (tag.isEmpty()) "" else ", " + tag.joinToString(", ")}\n")
        }
        sb.append("This hand so far:\n")
        log.filter { it.hand == hand && it.what != "deal" }.forEach { sb.append("  ").append(describe(it)).append('\n') }
        val l = legal(i)
        if (l.toCall > 0) sb.append("It costs you ${l.call} to call.\n")
        sb.append("Your legal actions: ${legalText(i)}\n")
        sb.append("Reply on ONE line: your action, then a dash and a short reason. For example: raise to 120 - they have been passive, I think they are weak")
        return sb.toString()
    }

    fun describe(p: PokerLine): String {
        // Seat -1 lines, deals and board cards, have no name.
        val n = seats.getOrNull(p.seat)?.name ?: ""
        return when (p.what) {
            "deal" -> "Hand ${p.hand}"
            "sb" -> "$n posts the small blind ${p.amount}"
            "bb" -> "$n posts the big blind ${p.amount}"
            "check" -> "$n checks"
            "call" -> "$n calls ${p.amount}"
            "bet" -> "$n bets ${p.amount}"
            "raise" -> "$n raises to ${p.amount}"
            "allin" -> "$n is all-in for ${p.amount}"
            "fold" -> "$n folds"
            "skipped" -> "$n folds (skipped)"
            "forcedfold" -> "$n folds (no legal action)"
            "back" -> "$n gets ${p.amount} back"
            "show" -> "$n shows ${p.cards} (${p.why})"
            "win" -> "$n wins ${p.amount}" + if (p.why.isNotBlank()) " with ${p.why}" else ""
            "flop", "turn", "river" -> "${p.what.replaceFirstChar { c -> c.uppercase() }}: ${p.cards}"
            else -> "$n ${p.what}"
        }
    }

    companion object {
        /** Everyone's starting chips. */
        const val START = 1000
        /**
         * Clamped so any street value gives a name.
         */
        fun streetName(s: Int) = listOf("Pre-flop", "Flop", "Turn", "River", "Showdown")[s.coerceIn(0, 4)]
    }
}
