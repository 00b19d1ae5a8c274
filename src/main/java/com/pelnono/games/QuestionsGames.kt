/*
 * Keeps every Questions game as one JSON array string under "games" in the "questions"
 * preferences. Each change reads the whole list with all(), alters it and writes it all back with
 * write(). all() always returns games newest-updated first, which the other methods rely on for
 * order.
 */
package com.pelnono.games

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/**
 * Persisted Questions games, kept as one SharedPreferences JSON array.
 */
object QuestionsGames {

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("questions", Context.MODE_PRIVATE)

    fun all(ctx: Context): List<QuestionsGame> {
        // Unparseable stored text yields an empty list instead of throwing.
        val a = runCatching { JSONArray(prefs(ctx).getString("games", "[]")) }
            .getOrElse { JSONArray() }
        return (0 until a.length())
            .mapNotNull { a.optJSONObject(it)?.let(QuestionsGame::from) }
            .sortedByDescending { it.updated }
    }

    private fun write(ctx: Context, list: List<QuestionsGame>) {
        // apply() saves in the background, but the in-memory preferences change at once, so the
        // next all() already sees this list.
        prefs(ctx).edit().putString(
            "games",
            JSONArray().apply { list.forEach { put(it.json()) } }.toString()
        ).apply()
    }

    fun get(ctx: Context, id: String): QuestionsGame? = all(ctx).firstOrNull { it.id == id }

    /** Adds a fresh unstarted game and returns its id. */
    fun add(ctx: Context): String {
        val game = QuestionsGame(id = "q" + System.currentTimeMillis())
        write(ctx, listOf(game) + all(ctx))
        return game.id
    }

    fun save(ctx: Context, g: QuestionsGame) {
        write(ctx, all(ctx).map {
            // Saving stamps a new time, which moves the game to the front; a game whose id is not
            // stored is not added.
            if (it.id == g.id) g.copy(updated = System.currentTimeMillis()) else it
        })
    }

    fun remove(ctx: Context, id: String) {
        write(ctx, all(ctx).filterNot { it.id == id })
    }

    /** Up to 12 recent secrets of a category from games the player didn't keep. */
    fun recentSecrets(ctx: Context, category: Questions.Category): List<String> =
        all(ctx)
            .filter {
                // Because all() sorts newest first, take(12) keeps the 12 most recently updated
                // matches; with 20 matches, the 8 oldest are left out.
                it.mode != Questions.Mode.YOU_KEEP && it.category == category
                    && it.secret.isNotBlank()
            }
            .take(12)
            .map { it.secret }
}
