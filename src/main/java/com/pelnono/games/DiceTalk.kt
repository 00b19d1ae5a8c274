package com.pelnono.games

/** How an agent's spoken turn in Bluff Dice is asked, judged and turned
 *  into a play. */
object DiceTalk {
    const val SYSTEM = "You are playing Bluff Dice (also called Perudo), a family dice game " +
        "played just for fun. Answer on one line: a bid or \"challenge\", then a dash and a " +
        "short reason."

    // The quantity: digits or a number word (all but the first), longest first
    // so the alternation prefers whole words.
    private val qtyPart =
        "(\\d+|${NUMBER_WORDS.drop(1).sortedByDescending { it.length }.joinToString("|")})"
    // The face: a digit, a plainspoken "1s"/"2s", or a word the house accepts.
    private const val facePart = "(?:([1-6])(?:'?s)?|(ones|twos|threes|fours|fives|sixes|sixs))"
    private val bidRe = Regex("$qtyPart\\s+$facePart", RegexOption.IGNORE_CASE)
    private val challengeRe = Regex(
        "\\b(challenge[sd]?|challenging|liar|dudo|doubt|call)\\b", RegexOption.IGNORE_CASE,
    )
    private val faceWords = listOf("ones", "twos", "threes", "fours", "fives", "sixes")

    /** Parse a spoken turn: the bid it names (null for a challenge) and
     *  the why. Null when the turn isn't a bid or "challenge" at all. */
    fun parse(said: String): DiceAnswer? {
        val line = said.replace("*", " ").replace("`", " ")
        val bid = bidRe.find(line)
        val call = challengeRe.find(line)
        if (bid == null && call == null) return null
        val isChallenge = bid == null || (call != null && call.range.first <= bid.range.first)
        val why = line.substring((if (isChallenge) call else bid)!!.range.last + 1)
            .lineSequence().firstOrNull { it.isNotBlank() }.orEmpty()
            .trim().trimStart('-', '–', '—', ':').trim().take(120)
        if (isChallenge) return DiceAnswer(null, why)
        val (qty, faceDigit, faceWord) = bid!!.destructured
        val quantity = qty.toIntOrNull() ?: NUMBER_WORDS.indexOf(qty.lowercase())
        val face = faceDigit.toIntOrNull() ?: (faceWords.indexOf(faceWord.lowercase().replace("sixs", "sixes")) + 1)
        return DiceAnswer(Bid(quantity, face), why)
    }

    fun prompt(g: DiceGame, me: Int, note: String = ""): String {
        val p = g.players[me]
        // Counts public, faces private: the table facts every player has,
        // then only your own dice.
        val table = g.players.mapIndexed { i, o -> "${o.name}${if (i == me) " (you)" else ""}: ${o.dice.size}" }
            .joinToString(", ")
        val history = g.reveals.takeLast(5).joinToString("\n") {
            "Round ${it.round}: ${g.players[it.challenger].name} challenged ${g.players[it.bidder].name}'s bid of " +
                "${it.bid.english()}; there were ${it.counted}; ${g.players[it.loser].name} lost a die"
        }
        val bids = g.bids.joinToString("; ") { "${g.players[it.player].name}: ${it.bid!!.english()}" }
        val options = g.current?.let {
            val to = g.players[g.bidder!!].name
            "Either bid higher than ${it.english()} (more dice, or the same number of dice and a " +
                "higher face; at most ${g.total} dice), or challenge $to"
        } ?: "You open this round, so you must bid: any quantity from 1 to ${g.total} and any face from 1 to 6."
        return buildString {
            append("We are playing Bluff Dice. You are ${p.name}.\n")
            append("Players and how many dice each has: $table. ${g.total} dice on the table in all.\n")
            append("Your dice: ${p.dice.joinToString(" ")}\n")
            append(if (g.onesWild) "Rule: 1s count as any face (a 1 counts toward a bid on any other face).\n"
            else "Rule: 1s count only as 1s.\n")
            append("A bid is about all the dice on the table, everyone's together: at least that many " +
                "dice showing that face. On a challenge all dice are shown: if there are at least that " +
                "many, the challenger loses a die, otherwise the bidder does.\n")
            if (history.isNotBlank()) append("Earlier rounds:\n$history\n")
            append("Bids this round: ${bids.ifBlank { "none" }}\n")
            append("$options\n")
            append(note)
            append("Reply on one line: your bid as a number and a face, or the word challenge, " +
                "then a dash and a short reason (for example: five 4s - I hold three 4s).")
        }
    }

    /** Why this play can't be made, or null. Beyond [DiceGame.problem]: a
     *  challenge isn't a bid, so there is nothing to challenge before the
     *  round has one. */
    fun problem(g: DiceGame, a: DiceAnswer): String? = when {
        a.bid == null && g.current == null ->
            "There is no bid to challenge yet: you open the round, so you must bid."
        a.bid == null -> null // challenging an existing bid is always playable
        else -> g.problem(a.bid)
    }

    /** One agent's turn, asked, parsed, and asked again while off-key.
     *  On failure the game falls back to a forced playable bid and says so. */
    fun turn(agent: Agent, g: DiceGame, me: Int, retries: Int = 3): DicePlay {
        var note = ""
        var wrong = 0
        repeat(1 + retries) {
            val said = Agents.say(agent, SYSTEM, prompt(g, me, note))
            val a = parse(said)
            val why = if (a == null) "it wasn't a bid or \"challenge\"" else problem(g, a)
            if (a != null && why == null) return DicePlay(a.bid, a.why, wrong, false)
            wrong++
            note = "Your last answer (\"${said.trim().take(80)}\") wasn't allowed: $why\n"
        }
        return DicePlay(g.fallback(), "No valid answer: played for it", wrong, true)
    }
}
