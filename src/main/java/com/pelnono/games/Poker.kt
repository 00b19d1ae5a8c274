package com.pelnono.games

/** Side pots from what each of n seats put in (who still contests). Each pot carries its own eligible seats. */
fun sidePots(put: List<Int>, live: List<Boolean>): List<Pair<Int, List<Int>>> {
    // Levels come only from live seats, so a folded seat's stake never opens a pot of its own,
    // though its chips still fill the pots below.
    val levels = put.indices.filter { live[it] && put[it] > 0 }.map { put[it] }.distinct().sorted()
    val pots = ArrayList<Pair<Int, List<Int>>>(); var low = 0
    for (lvl in levels) {
        // Every seat, folded or not, pays into each band. Example: put [100, 50, 100] with the
        // last seat folded gives 150 for seats 0 and 1, then 100 for seat 0.
        val amt = put.sumOf { minOf(it, lvl) - minOf(it, low) }
        val eligible = put.indices.filter { live[it] && put[it] >= lvl }
        // A stretch the same players keep contesting is one pot.
        if (pots.isNotEmpty() && pots.last().second == eligible) pots[pots.lastIndex] = pots.last().first + amt to eligible
        else pots.add(amt to eligible)
        low = lvl
    }
    val capped = put.sum() - pots.sumOf { it.first }        // chips above the top level go to the last pot, not a new pot
    if (capped > 0 && pots.isNotEmpty()) pots[pots.lastIndex] = (pots.last().first + capped) to pots.last().second
    return pots
}

/** Make table names unique (Name, Name 2, …). */
fun distinctNames(names: List<String>): List<String> {
    val seen = mutableMapOf<String, Int>()
    val used = names.toMutableSet()   // a made name skips those already taken
    return names.map { n -> var c = (seen[n] ?: 0) + 1; while (c > 1 && "$n $c" in used) c++; seen[n] = c; if (c == 1) n else "$n $c".also { used += it } }
}

/** Read what an agent's message asks for: the first line naming an action gives the verb, an optional
 *  amount and whether it is "by"; the reason is the rest of that line, or else the next line. */
fun pokerParse(text: String): Said? {
    val verb = Regex("\\b(all[\\s-]?in|allin|shove|jam|fold|check|call|bet|raise)s?\\b(?:\\s*(to|by|of)?\\s*\\$?\\s*(\\d[\\d,]*))?", RegexOption.IGNORE_CASE)
    val lines = text.replace(Regex("[*`_#>]"), "").lines().map { it.trim() }.filter { it.length > 0 }
    for ((i, ln) in lines.withIndex()) {
        val m = verb.find(ln) ?: continue
        var w = m.groupValues[1].lowercase()
        if (w.startsWith("all") || w == "shove" || w == "jam") w = "allin"
        // Commas are dropped so "1,000" reads as 1000; a missing or too-large amount becomes null.
        val amt = m.groupValues[3].replace(",", "").toIntOrNull()
        val byWord = m.groupValues[2].equals("by", true)
        // The reason drops leading dashes and colons; if nothing is left, the following non-empty
        // line is used.
        val why = ln.substring(m.range.last + 1).trim().trimStart('-', '\u2014', '\u2013', ':', '.', ',', ';', ' ').trim().ifEmpty { lines.getOrNull(i + 1) ?: "" }
        return Said(w, amt, byWord, why.take(120))
    }
    return null
}

/** Turn words into an action, or say back in plain words what's missing. */
fun PokerTable.read(i: Int, s: Said): Pair<Act?, String?> {
    return when (s.word) {
        "fold" -> Act.Fold to null
        "check" -> Act.Check to null
        "call" -> Act.Call to null
        "allin" -> Act.AllIn to null
        else -> {
            val a = s.amount
                ?: return null to "Say how much: " + (if (currentBet == 0) "bet N" else "raise to N") + "."
            if (!s.by) Act.To(a) to null                // "to N": N is the total
            else Act.To(currentBet + a) to null         // "by N": N on top of the current bet
        }
    }
}

/** Ask the agent until it answers with a legal action, at most [tries] times; each illegal answer is
 *  sent back with the reason and the legal actions. */
fun askAgent(
    t: PokerTable, i: Int, tries: Int = 3,
    ask: (system: String, user: String, history: List<Pair<String, String>>) -> String,
): AiTurn {
    val system = "You are a strong poker player at a no-limit Texas Hold'em table, playing for play chips " +
        "only. Answer with one legal action and a short reason, on one line."
    val history = ArrayList<Pair<String, String>>()
    var user = t.view(i); var fixes = 0
    repeat(tries) {
        val said = ask(system, user, history.toList())
        val parsed = pokerParse(said)
        val (act, problem) = parsed?.let { t.read(i, it) }
            ?: (null to "I couldn't find an action in your answer.")
        val why = if (problem == null) t.problem(i, act!!) else problem
        if (why == null) return AiTurn(act, parsed!!.why, fixes)
        fixes++
        history.add("user" to user); history.add("assistant" to said)
        user = "That isn't allowed: $why\nYour legal actions: ${t.legalText(i)}\nReply on ONE line: your action, then a dash and a short reason."
    }
    // After every try is refused, the turn has no action.
    return AiTurn(null, "", fixes)
}
