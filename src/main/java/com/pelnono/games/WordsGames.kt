/*
 * Keeps saved word games as one JSON array string under "games" in the private "words"
 * preferences. all parses that string, skips entries that are not objects and sorts newest-updated
 * first. add, save and remove each reread the whole list, change it and write it all back.
 */
package com.pelnono.games

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

// Saved word games, kept as a JSON array in shared preferences.

object WordsGames {
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("words", Context.MODE_PRIVATE)

    fun all(ctx: Context): List<WordsGame> {
        // Unparseable stored text yields an empty list instead of throwing.
        val a = runCatching { JSONArray(prefs(ctx).getString("games", "[]")) }
            .getOrDefault(JSONArray())
        return (0 until a.length()).mapNotNull(a::optJSONObject)
            .map(WordsGame::from).sortedByDescending { it.updated }
    }

    private fun write(ctx: Context, list: List<WordsGame>) {
        val a = JSONArray()
        list.forEach { a.put(it.json()) }
        prefs(ctx).edit().putString("games", a.toString()).apply()
    }

    fun get(ctx: Context, id: String) = all(ctx).firstOrNull { it.id == id }

    fun add(ctx: Context): String {
        val g = WordsGame.start("w" + System.currentTimeMillis(), "", "")
        write(ctx, listOf(g) + all(ctx))
        return g.id
    }

    /**
     * Only a game whose id already exists is replaced and stamped with the current time; an
     * unknown id leaves the list unchanged.
     */
    fun save(ctx: Context, g: WordsGame) =
        write(ctx, all(ctx).map { if (it.id == g.id) g.copy(updated = System.currentTimeMillis()) else it })

    fun remove(ctx: Context, id: String) =
        write(ctx, all(ctx).filterNot { it.id == id })
}
