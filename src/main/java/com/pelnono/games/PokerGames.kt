/*
 * Stores every poker game as one JSON array string under the "games" key of the private "poker"
 * preferences. Each change (add, save, remove) reads the whole list through all(), edits it in
 * memory and writes the whole array back through write(). Because all() silently drops entries
 * that fail to decode, the next write discards them from storage for good. json() and from() are
 * the encoder and decoder for one game, including its table, seats and action log.
 */
package com.pelnono.games

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Saved poker games, kept as JSON in SharedPreferences. */
object PokerGames {
    const val HUMAN = "Human player"
    /**
     * The limit applies only when saving, so a loaded table holds at most this many hands of log.
     */
    private const val KEEP_HANDS = 20 // log trimmed to the last N hands

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("poker", Context.MODE_PRIVATE)

    fun all(ctx: Context): List<PokerGame> {
        // Unparsable stored text is read as an empty list instead of failing.
        val a = runCatching { JSONArray(prefs(ctx).getString("games", "[]")) }
            .getOrElse { JSONArray() }
        // Non-object elements and objects that throw while decoding are skipped. The rest come
        // back newest first by their updated time.
        return (0 until a.length())
            .mapNotNull { a.optJSONObject(it) }
            .mapNotNull { runCatching { from(it) }.getOrNull() }
            .sortedByDescending { it.updated }
    }

    private fun write(ctx: Context, list: List<PokerGame>) {
        val a = JSONArray()
        list.forEach { a.put(json(it)) }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs(ctx).edit().putString("games", a.toString()).apply()
    }

    fun get(ctx: Context, id: String): PokerGame? = all(ctx).find { it.id == id }

    /** Adds a new game with only the human seat and returns its id. */
    fun add(ctx: Context): String {
        val g = PokerGame(
            "p${System.currentTimeMillis()}",
            PokerTable(listOf(Seat(HUMAN, "", PokerTable.START))),
            System.currentTimeMillis()
        )
        // The new game is put first, but all() sorts by updated time anyway.
        write(ctx, listOf(g) + all(ctx))
        return g.id
    }

    fun save(ctx: Context, g: PokerGame) {
        // Only a game whose id is already stored is replaced, stamped with the current time. An
        // unknown id leaves the list unchanged, so the game is not added.
        write(ctx, all(ctx).map { if (it.id == g.id) g.copy(updated = System.currentTimeMillis()) else it })
    }

    fun remove(ctx: Context, id: String) {
        write(ctx, all(ctx).filterNot { it.id == id })
    }

    // --- JSON codec --------------------------------------------------------

    private fun cards(l: List<Card>) = JSONArray(l.map { it.code })
    /**
     * A missing array gives an empty list.
     */
    private fun cards(a: JSONArray?) =
        (0 until (a?.length() ?: 0)).map { Card.of(a!!.optInt(it)) }

    private fun json(g: PokerGame): JSONObject {
        val t = g.table
        // Example: at hand 30 this is 11, so hands 11 to 30 are kept. At hand 5 it is clamped to
        // 1.
        val firstKept = maxOf(t.hand - KEEP_HANDS + 1, 1)
        return JSONObject()
            .put("id", g.id).put("updated", g.updated).put("showAll", g.showAll)
            .put("small", t.small).put("big", t.big).put("hand", t.hand)
            .put("dealer", t.dealer).put("street", t.street)
            .put("deck", cards(t.deck)).put("board", cards(t.board))
            .put("toAct", t.toAct).put("currentBet", t.currentBet).put("minRaise", t.minRaise)
            .put("seats", JSONArray().also { s ->
                t.seats.forEach { se ->
                    s.put(JSONObject()
                        .put("name", se.name).put("key", se.key).put("chips", se.chips)
                        .put("hole", cards(se.hole)).put("inHand", se.inHand)
                        .put("folded", se.folded).put("allIn", se.allIn)
                        .put("bet", se.bet).put("put", se.put).put("acted", se.acted)
                        .put("mayRaise", se.mayRaise).put("illegal", se.illegal)
                        .put("thinkMs", se.thinkMs))
                }
            })
            .put("log", JSONArray().also { la ->
                t.log.filter { it.hand >= firstKept }.forEach {
                    // Log keys are shortened to single letters. from() reads them back under the
                    // same keys.
                    la.put(JSONObject()
                        .put("h", it.hand).put("s", it.seat).put("w", it.what)
                        .put("a", it.amount).put("y", it.why).put("ms", it.ms)
                        .put("c", it.cards))
                }
            })
    }

    private fun from(o: JSONObject): PokerGame {
        val sa = o.optJSONArray("seats") ?: JSONArray()
        val seats = (0 until sa.length()).map { k ->
            val s = sa.getJSONObject(k)
            Seat(
                s.optString("name"), s.optString("key"), s.optInt("chips", PokerTable.START)
            ).apply {
                hole = cards(s.optJSONArray("hole"))
                inHand = s.optBoolean("inHand")
                folded = s.optBoolean("folded")
                allIn = s.optBoolean("allIn")
                bet = s.optInt("bet"); put = s.optInt("put"); acted = s.optBoolean("acted")
                // mayRaise defaults to true when absent. The other seat flags default to false.
                mayRaise = s.optBoolean("mayRaise", true)
                illegal = s.optInt("illegal"); thinkMs = s.optLong("thinkMs")
            }
        }
        val t = PokerTable(seats, o.optInt("small", 10), o.optInt("big", 20)).apply {
            hand = o.optInt("hand"); dealer = o.optInt("dealer", -1)
            // The dealer, street and toAct defaults are used when the key is missing.
            street = o.optInt("street", 4)
            deck = cards(o.optJSONArray("deck")).toMutableList()
            board.addAll(cards(o.optJSONArray("board")))
            toAct = o.optInt("toAct", -1); currentBet = o.optInt("currentBet")
            // The default is the table's big blind, which is already set from the constructor at
            // this point.
            minRaise = o.optInt("minRaise", big)
        }
        val la = o.optJSONArray("log") ?: JSONArray()
        for (k in 0 until la.length()) {
            val p = la.getJSONObject(k)
            t.log.add(
                PokerLine(
                    p.optInt("h"), p.optInt("s", -1), p.optString("w"), p.optInt("a"),
                    p.optString("y"), p.optLong("ms"), p.optString("c")
                )
            )
        }
        // A missing id throws, and all() then drops the whole game.
        return PokerGame(o.getString("id"), t, o.optLong("updated"), o.optBoolean("showAll"))
    }
}
