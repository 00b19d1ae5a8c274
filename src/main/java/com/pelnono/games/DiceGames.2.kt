package com.pelnono.games

/** A player's name in whatever language the table is speaking. */
fun diceName(name: String): String = if (name == "You") diceTr("You") else name

/** Translate a move's recorded reason for display when it is one of the fixed fallback reasons. */
fun diceWhy(why: String): String = when (why) {
    "No valid answer: played for it", "Skipped: played for it" -> diceTr(why)
    else -> why
}

/** Name a player for the reveal line: "You" in the table's language, the name otherwise. */
private fun revealWho(g: DiceGame, i: Int): String = diceName(g.players.getOrNull(i)?.name ?: "")

/** The reveal banner's line, built in the active language. */
fun revealLine(g: DiceGame, r: DiceReveal): String {
    // A loser showing one die in the revealed hands has none left after this loss; an index
    // outside hands counts as not out.
    val out = r.hands.getOrNull(r.loser)?.size == 1
    val statement = diceTr("%s challenged %s's bid of %s.")
        .format(revealWho(g, r.challenger), revealWho(g, r.bidder), r.bid.shown())
    val there = diceTr("There were %d.").format(r.counted)
    val loses = diceTr("%s loses a die.").format(revealWho(g, r.loser))
    // Each sentence is translated on its own and joined with single spaces, so the out sentence is
    // appended only when needed.
    return statement + " " + there + " " + loses + if (out) " " + diceTr("%s is out.").format(revealWho(g, r.loser)) else ""
}
