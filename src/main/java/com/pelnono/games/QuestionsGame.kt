/*
 * Holds one Questions game as an immutable value and converts it to and from a JSON object. json()
 * and from() must use the same keys, so a game written by one reads back equal through the other.
 * Enum fields are stored by their constant names, and from() turns an unknown or missing name into
 * AI_KEEPS, ANIMAL or DONT_KNOW rather than failing.
 */
package com.pelnono.games

import org.json.JSONArray
import org.json.JSONObject

data class QuestionsGame(
    val id: String,
    val mode: Questions.Mode = Questions.Mode.AI_KEEPS,
    val category: Questions.Category = Questions.Category.ANIMAL,
    val started: Boolean = false,
    val secret: String = "",
    val keeperKey: String = "",
    val keeperName: String = "",
    val guesserKey: String = "",
    val guesserName: String = "",
    val turns: List<Questions.Turn> = emptyList(),
    val updated: Long = System.currentTimeMillis(),
) {
    /**
     * An unstarted game never counts as over, whatever its turns hold.
     */
    val over: Boolean get() = started && Questions.over(turns)

    /**
     * In YOU_KEEP mode the player is the keeper; otherwise a blank keeper name shows the
     * placeholder.
     */
    fun keeperShown(): String =
        if (mode == Questions.Mode.YOU_KEEP) questionsTr("You")
        else keeperName.ifBlank { questionsTr("no one yet") }

    fun guesserShown(): String =
        if (mode == Questions.Mode.AI_KEEPS) questionsTr("You")
        else guesserName.ifBlank { questionsTr("no one yet") }

    /**
     * The key fields are written under "keeper" and "guesser", not under their property names, so
     * from() must read the same keys.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("mode", mode.name)
        .put("category", category.name)
        .put("started", started)
        .put("secret", secret)
        .put("keeper", keeperKey)
        .put("keeperName", keeperName)
        .put("guesser", guesserKey)
        .put("guesserName", guesserName)
        .put("updated", updated)
        .put("turns", JSONArray().apply {
            turns.forEach {
                put(
                    JSONObject()
                        .put("text", it.text)
                        .put("guess", it.guess)
                        .put("answer", it.answer.name)
                        .put("why", it.why)
                )
            }
        })

    companion object {
        // A missing key reads as an empty string, false or 0, so a game with no "updated" gets 0
        // and sorts last in the store's list.
        fun from(o: JSONObject): QuestionsGame = QuestionsGame(
            id = o.optString("id"),
            mode = runCatching { Questions.Mode.valueOf(o.optString("mode")) }
                .getOrDefault(Questions.Mode.AI_KEEPS),
            category = runCatching { Questions.Category.valueOf(o.optString("category")) }
                .getOrDefault(Questions.Category.ANIMAL),
            started = o.optBoolean("started"),
            secret = o.optString("secret"),
            keeperKey = o.optString("keeper"),
            keeperName = o.optString("keeperName"),
            guesserKey = o.optString("guesser"),
            guesserName = o.optString("guesserName"),
            updated = o.optLong("updated"),
            turns = o.optJSONArray("turns")?.let { a ->
                (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
                    Questions.Turn(
                        text = it.optString("text"),
                        guess = it.optBoolean("guess"),
                        answer = runCatching {
                            Questions.Answer.valueOf(it.optString("answer"))
                        }.getOrDefault(Questions.Answer.DONT_KNOW),
                        why = it.optString("why"),
                    )
                }
            } ?: emptyList(),
        )
    }
}
