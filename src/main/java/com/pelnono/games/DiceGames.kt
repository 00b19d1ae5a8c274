/*
 * Keeps the saved Bluff Dice games as one JSON array string in private shared preferences, so
 * every read parses the whole array and every change rewrites it. all decodes it, and add, save
 * and remove each read through all, change the list and store it with write. json and from map a
 * game to and from flat JSON with short keys, storing each bid as a two-element array. summary
 * turns a game into round-by-round text, and share sends that text through a chooser.
 */
package com.pelnono.games

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

// ── Bluff Dice store - saved games, device-local ────────────────────
object DiceGames {
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("dice", Context.MODE_PRIVATE)

    fun all(ctx: Context): List<DiceGame> {
        // Stored text that is unreadable or not an array gives an empty list instead of an
        // exception.
        val a = runCatching { JSONArray(prefs(ctx).getString("games", "[]")) }.getOrElse { JSONArray() }
        // Entries that are not objects, or whose decoding throws, are dropped silently. The newest
        // updated time comes first, so the next write also stores games in that order.
        return (0 until a.length()).mapNotNull { i -> a.optJSONObject(i) }
            .mapNotNull { runCatching { from(it) }.getOrNull() }
            .sortedByDescending { it.updated }
    }

    /**
     * The whole array is replaced. apply commits in the background.
     */
    private fun write(ctx: Context, list: List<DiceGame>) {
        val a = JSONArray(); for (g in list) a.put(json(g))
        prefs(ctx).edit().putString("games", a.toString()).apply()
    }

    /**
     * Parses every game and scans them in turn. Returns null when no game has the id.
     */
    fun get(ctx: Context, id: String): DiceGame? = all(ctx).firstOrNull { it.id == id }

    fun add(ctx: Context): String {
        // The id comes from the current time in milliseconds. A new game has one player, "You",
        // with an empty key, and is stored first.
        val g = DiceGame("d${System.currentTimeMillis()}",
            listOf(DicePlayer("You", "")), updated = System.currentTimeMillis())
        write(ctx, listOf(g) + all(ctx))
        return g.id
    }

    fun save(ctx: Context, g: DiceGame) {
        // Only a game already stored under the same id is replaced, so saving an unknown id
        // changes nothing. updated is always reset to now, whatever g carried.
        write(ctx, all(ctx).map { if (it.id == g.id) g.copy(updated = System.currentTimeMillis()) else it })
    }

    /**
     * Drops every entry with this id. An unknown id rewrites the list unchanged.
     */
    fun remove(ctx: Context, id: String) = write(ctx, all(ctx).filterNot { it.id == id })

    /**
     * optInt gives 0 for any entry that is not a number.
     */
    private fun JSONArray.ints(): List<Int> = (0 until length()).map { optInt(it) }
    private fun List<Int>.arr(): JSONArray = JSONArray(this)
    /**
     * A bid is read as [qty, face]. A missing array gives a null bid, which summary prints as a
     * challenge.
     */
    private fun JSONArray?.bid(): Bid? = this?.let { Bid(it.optInt(0), it.optInt(1)) }
    private fun Bid?.flat(): JSONArray? = this?.let { JSONArray().put(it.qty).put(it.face) }

    private fun json(g: DiceGame): JSONObject {
        val o = JSONObject().put("id", g.id).put("onesWild", g.onesWild).put("started", g.started)
            .put("round", g.round).put("turn", g.turn).put("updated", g.updated)
        val ps = JSONArray()
        for (p in g.players) ps.put(JSONObject().put("name", p.name).put("key", p.key)
            .put("dice", p.dice.arr()).put("wrong", p.wrong))
        o.put("players", ps)
        val ms = JSONArray()
        // A null bid makes flat return null, and putting null into a JSONObject leaves the "bid"
        // key out, so from reads it back as null.
        for (m in g.moves) ms.put(JSONObject().put("r", m.round).put("p", m.player)
            .put("bid", m.bid.flat()).put("why", m.why).put("ms", m.ms))
        o.put("moves", ms)
        val rs = JSONArray()
        for (r in g.reveals) {
            val hs = JSONArray(); for (h in r.hands) hs.put(h.arr())
            rs.put(JSONObject().put("r", r.round).put("c", r.challenger).put("b", r.bidder)
                .put("bid", r.bid.flat()).put("n", r.counted).put("l", r.loser).put("hands", hs))
        }
        return o.put("reveals", rs)
    }

    private fun JSONObject.list(k: String): List<JSONObject> =
        optJSONArray(k)?.let { a -> (0 until a.length()).mapNotNull { i -> a.optJSONObject(i) } } ?: emptyList()

    private fun from(o: JSONObject): DiceGame {
        val players = o.list("players").map { p ->
            DicePlayer(p.optString("name"), p.optString("key"), p.optJSONArray("dice")?.ints() ?: emptyList(), p.optInt("wrong"))
        }
        val moves = o.list("moves").map { m ->
            DiceMove(m.optInt("r"), m.optInt("p"), m.optJSONArray("bid").bid(), m.optString("why"), m.optLong("ms"))
        }
        val reveals = o.list("reveals").map { r ->
            DiceReveal(r.optInt("r"), r.optInt("c"), r.optInt("b"), r.optJSONArray("bid").bid() ?: Bid(1, 1), r.optInt("n"), r.optInt("l"),
                r.optJSONArray("hands")?.let { a -> (0 until a.length()).map { i -> a.optJSONArray(i)?.ints() ?: emptyList() } } ?: emptyList())
        }
        // Only "id" is required. getString throws when it is missing, and all then skips that
        // game.
        return DiceGame(o.getString("id"), players, o.optBoolean("onesWild"), o.optBoolean("started"),
            o.optInt("round", 1), o.optInt("turn"), moves, reveals, o.optLong("updated"))
    }

    fun share(ctx: Context, g: DiceGame) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, diceTr("Bluff Dice"))
            .putExtra(Intent.EXTRA_TEXT, summary(g))
        // The new-task flag lets a context that is not an activity start the chooser.
        ctx.startActivity(Intent.createChooser(intent, diceTr("Share the game")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** The record as text, round by round. */
    fun summary(g: DiceGame): String {
        val b = StringBuilder()
        b.appendLine(diceTr("Bluff Dice"))
        b.appendLine(diceTr("Players") + ": " + g.players.indices.joinToString(", ") { who(g, it) })
        if (g.onesWild) b.appendLine(diceTr("1s count as any face"))
        g.winner?.let { b.appendLine(String.format(diceTr("%s wins!"), who(g, it))) }
        // Rounds with no moves are skipped, and only the first reveal recorded for a round is
        // printed.
        for (r in 1..g.round) {
            val moves = g.moves.filter { it.round == r }
            if (moves.isEmpty()) continue
            b.appendLine()
            b.appendLine(String.format(diceTr("Round %d"), r))
            for (m in moves) {
                val act = m.bid?.shown() ?: diceTr("Challenge")
                // For example, a line reads "You: <bid> - <reason>", and the reason part is left
                // off when it is blank.
                b.appendLine("${who(g, m.player)}: $act" + (if (m.why.isBlank()) "" else " - ${diceWhy(m.why)}"))
            }
            g.reveals.firstOrNull { it.round == r }?.let { b.appendLine(revealLine(g, it)) }
        }
        b.appendLine()
        b.append("Lantern Play · lanternplay.example")
        return b.toString()
    }
    /**
     * Indexes players directly, so an index out of range throws. revealWho falls back to an empty
     * name instead.
     */
    private fun who(g: DiceGame, i: Int) = diceName(g.players[i].name)
}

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
    // A loser whose hand had exactly one die at the reveal is out after losing it. With hands
    // [[3,5],[2]] and loser 1, the size is 1, so "is out" is added.
    val out = r.hands.getOrNull(r.loser)?.size == 1
    val statement = diceTr("%s challenged %s's bid of %s.")
        .format(revealWho(g, r.challenger), revealWho(g, r.bidder), r.bid.shown())
    val there = diceTr("There were %d.").format(r.counted)
    val loses = diceTr("%s loses a die.").format(revealWho(g, r.loser))
    return statement + " " + there + " " + loses + if (out) " " + diceTr("%s is out.").format(revealWho(g, r.loser)) else ""
}
