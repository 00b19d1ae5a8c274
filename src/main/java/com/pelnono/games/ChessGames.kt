/*
 * Keeps saved chess games as one JSON array string in the private "chess" SharedPreferences. Every
 * read goes through all, which parses that array and sorts games by most recent update first. add,
 * save and remove each read the whole list, change it and rewrite it through write. Games are
 * matched by id, which is their creation time in milliseconds as text.
 */
package com.pelnono.games

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Multiple saved chess games. Each game = { id, agent, name, moves }. Stored as a JSON list. */
object ChessGames {
    private const val KEY = "games"
    private fun Context.prefs() = getSharedPreferences("chess", Context.MODE_PRIVATE)

    fun all(ctx: Context): List<ChessGame> {
        val p = ctx.prefs()
        if (!p.contains(KEY)) {
            // one-time migration from the old single-board store
            val moves = (p.getString("moves", "") ?: "").split(' ').filter { it.isNotBlank() }
            val agent = p.getString("agent", "") ?: ""
            // Even with no moves and no agent, an empty list is written so this migration runs
            // once.
            val list = if (moves.isEmpty() && agent.isBlank()) emptyList()
                       else listOf(ChessGame(System.currentTimeMillis().toString(), agent, "", moves, System.currentTimeMillis()))
            write(ctx, list); return list
        }
        // A corrupt stored string gives an empty list instead of throwing.
        val a = runCatching { JSONArray(p.getString(KEY, "[]")) }.getOrDefault(JSONArray())
        // Entries that are not objects are skipped, and missing fields become empty strings, zero
        // or empty lists.
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
            ChessGame(it.optString("id"), it.optString("agent"), it.optString("agentName"),
                it.optString("moves").split(' ').filter { m -> m.isNotBlank() }, it.optLong("updated"),
                it.optString("white"), it.optString("whiteName"),
                it.optJSONArray("notes")?.let { n -> (0 until n.length()).map { i -> n.optString(i) } } ?: emptyList(),
                it.optJSONArray("ms")?.let { t -> (0 until t.length()).map { i -> t.optLong(i) } } ?: emptyList(),
                it.optInt("wrongW"), it.optInt("wrongB"))
        }.sortedByDescending { it.updated }
    }

    private fun write(ctx: Context, list: List<ChessGame>) {
        val a = JSONArray(); list.forEach { g ->
            a.put(JSONObject().put("id", g.id).put("agent", g.agentKey).put("agentName", g.agentName)
                .put("moves", g.moves.joinToString(" ")).put("updated", g.updated)
                .put("white", g.whiteKey).put("whiteName", g.whiteName).put("notes", JSONArray(g.notes))
                .put("ms", JSONArray(g.ms)).put("wrongW", g.wrongW).put("wrongB", g.wrongB)) }
        // apply updates the in-memory preferences at once, so a following all call sees the new
        // list.
        ctx.prefs().edit().putString(KEY, a.toString()).apply()
    }

    fun get(ctx: Context, id: String) = all(ctx).firstOrNull { it.id == id }

    fun add(ctx: Context, agentKey: String, agentName: String): String {
        val g = ChessGame(System.currentTimeMillis().toString(), agentKey, agentName, emptyList(), System.currentTimeMillis())
        // The new game is put first, but all re-sorts by updated on every read.
        write(ctx, listOf(g) + all(ctx)); return g.id
    }

    fun save(ctx: Context, g: ChessGame) {
        // Only the entry with a matching id is replaced and stamped with the current time, so an
        // unknown id saves nothing.
        val list = all(ctx).map { if (it.id == g.id) g.copy(updated = System.currentTimeMillis()) else it }
        write(ctx, list)
    }

    /**
     * An unknown id rewrites the list unchanged.
     */
    fun remove(ctx: Context, id: String) = write(ctx, all(ctx).filter { it.id != id })
}
