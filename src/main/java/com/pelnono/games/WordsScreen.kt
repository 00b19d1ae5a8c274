package com.pelnono.games

import android.content.Context
import androidx.compose.ui.graphics.Color
import com.pelnono.suite.HttpProblem
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// ------------------------------------------------------------------ agent play

private suspend fun ensureDict(ctx: Context) = withContext(Dispatchers.IO) {
    // The word list is loaded only the first time.
    if (!Dict.ready) ctx.assets.open("enable.txt").use { Dict.load(it) }
}

/** Ask an agent for its move through the chat-completions endpoint on its PC, non-streaming. */
private fun agentPlay(agent: Agent, g: WordsGame, first: Boolean = false, tries: Int = 3): Pair<Play?, String> {
    // `first` picks which rack and score count as the agent's in the prompt.
    val rack = if (first) g.mine else g.theirs
    val itsScore = if (first) g.myScore else g.theirScore
    val otherScore = if (first) g.theirScore else g.myScore
    val options = g.plays(rack)
    // No play at all: swap if the bag still holds 7 tiles, else pass.
    if (options.isEmpty()) return null to (if (g.bag.length >= 7) "SWAP" else "PASS")
    // The board is stored row by row, 15 cells each, so H8 (row 7, column 7 from zero) is index
    // 7*15+7 = 112.
    val board = (0 until 15).joinToString("\n") { r ->
        (r + 1).toString().padStart(2) + " " +
        (0 until 15).joinToString(" ") { c -> g.board[r * 15 + c].let { if (it == '.') "." else it.toString() } }
    }
    // Feedback on the previous failed answer, sent along with the next try.
    var note = ""
    for (i in 0 until tries) {
        val prompt =
            "We are playing a crossword tile game (the rules of Scrabble, ENABLE word list). " +
            "Your score $itsScore, mine $otherScore, ${g.bag.length} tiles left in the bag.\n" +
            "Board (columns A to O, rows 1 to 15; small letters are blanks):\n    " +
            ('A'..'O').joinToString(" ") + "\n$board\n" +
            "Your rack: ${rack.map { if (it == '?') "blank" else it.toString() }.joinToString(" ")}\n" +
            "Your best plays, with their scores:\n" + options.joinToString("\n") { "${it.describe(g.board)} (${it.score})" } + "\n" +
            note + "Reply with your play only, written exactly like the list (for example: QUIZ at H8 across), and nothing else."
        val body = JSONObject().put("model", agent.id).put("stream", false)
            .put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", "You are a strong word game player. Answer with one play and nothing else."))
                .put(JSONObject().put("role", "user").put("content", prompt)))
        val url = URL(agent.pc.link.base.trimEnd('/') + "/chat/completions")
        val c = url.openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer " + agent.pc.link.key)
        c.setRequestProperty("X-Ember-Device", agent.pc.link.device.ifBlank { "ember-games" })
        c.setRequestProperty("X-Ember-Device-Name", "Ember Games")
        c.setRequestProperty("Content-Type", "application/json")
        // The read timeout is 300 s, since the non-streamed reply arrives only when the whole
        // answer is done.
        c.connectTimeout = 20000; c.readTimeout = 300000; c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = c.responseCode
        // A non-2xx reply throws at once and is not retried. Only answers that don't parse or
        // don't pass the check use up tries.
        if (code !in 200..299) {
            val err = c.errorStream?.bufferedReader()?.readText() ?: ""
            // The message is null unless the error body is JSON holding error.message.
            throw HttpProblem(c.responseCode, runCatching { JSONObject(err).getJSONObject("error").getString("message") }.getOrNull())
        }
        val text = c.inputStream.bufferedReader().readText()
        // A reply with no choices or message content becomes an empty answer and counts as a
        // failed try.
        val said = JSONObject(text).optJSONArray("choices")?.optJSONObject(0)
            ?.optJSONObject("message")?.optString("content") ?: ""
        val play = g.parse(said, g.theirs)
        if (play != null) {
            // The return inside onSuccess leaves agentPlay with the checked play. A failed check
            // only sets the note, and the loop asks again.
            g.check(play).onSuccess { return it to "" }.onFailure { note = "Your last answer didn't work: ${it.message} " }
        } else {
            note = "Your last answer (\"${said.take(80)}\") wasn't a play from the list. "
        }
    }
    // With tries at 0 this throws before any request is sent.
    throw Exception(tr("%s didn't give a valid play after %d tries.").format(agent.name, tries))
}

// ------------------------------------------------------------------ UI atoms

private val TILE = Color(0xFFF1D9A7)
