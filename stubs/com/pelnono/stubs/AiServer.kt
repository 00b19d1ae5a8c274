// Stand-in for the AI API of a computer linked in Ember (an OpenAI-style HTTP API) on loopback:
// GET /v1/models lists a few model ids across the families the app tells apart, POST
// /v1/chat/completions answers each game's prompt with a legal move taken from what the prompt
// lists (the per-game *Reply functions beside this file). It checks the bearer key. It stands in
// for an AI: it plays legally, not well.
package com.pelnono.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress

object AiServer {
    private var server: HttpServer? = null
    val base: String get() = "http://127.0.0.1:${server!!.address.port}/v1"
    var key = "ai-key"
    /** Non-null: every request is answered with this status and an error message. */
    var failWith: Int? = null
    /** Non-null: the next chat replies are taken from here first (for answers an AI might give). */
    val queued = ArrayDeque<String>()
    /** The chat requests received, newest last. */
    val asked = mutableListOf<JSONObject>()
    val models = mutableListOf(
        JSONObject().put("id", "claude/claude-sonnet"),
        JSONObject().put("id", "chatgpt/gpt-5"),
        JSONObject().put("id", "cursor/composer-1").put("name", "Composer 1"),
        JSONObject().put("id", "qwen3:8b"),
        JSONObject().put("id", "private/notes-helper").put("name", "Notes helper").put("owned_by", "private"),
        JSONObject().put("id", "ember/modai"),
        JSONObject().put("id", "comfy/sdxl"),
    )
    private val replies = listOf(::chessReply, ::wordsReply, ::pokerReply, ::diceReply, ::questionsReply)

    fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/v1/") { ex -> runCatching { answer(ex) }.onFailure { send(ex, 500, error(it.toString())) } }
            start()
        }
    }

    private fun answer(ex: HttpExchange) {
        val fail = failWith
        when {
            fail != null -> send(ex, fail, error("The server is not feeling well."))
            ex.requestHeaders.getFirst("Authorization") != "Bearer $key" -> send(ex, 401, error("Unknown key."))
            ex.requestURI.path.endsWith("/models") -> send(ex, 200, JSONObject().put("data", JSONArray(models)))
            ex.requestURI.path.endsWith("/chat/completions") -> {
                val req = JSONObject(ex.requestBody.bufferedReader().readText())
                synchronized(asked) { asked += req }
                val msgs = req.getJSONArray("messages")
                val all = (0 until msgs.length()).map { msgs.getJSONObject(it) }
                val system = all.firstOrNull { it.optString("role") == "system" }?.optString("content").orEmpty()
                val user = all.lastOrNull { it.optString("role") == "user" }?.optString("content").orEmpty()
                val said = queued.removeFirstOrNull() ?: replies.firstNotNullOfOrNull { it(system, user) } ?: "I don't know this game."
                send(ex, 200, JSONObject().put("choices", JSONArray().put(JSONObject()
                    .put("message", JSONObject().put("role", "assistant").put("content", said)))))
            }
            else -> send(ex, 404, error("No such path."))
        }
    }
}

// The JSON answers of the stand-in servers (this one and FriendsBridge).
internal fun error(message: String) = JSONObject().put("error", JSONObject().put("message", message))

internal fun send(ex: HttpExchange, code: Int, body: JSONObject) {
    val bytes = body.toString().toByteArray()
    ex.responseHeaders.add("Content-Type", "application/json")
    ex.sendResponseHeaders(code, bytes.size.toLong())
    ex.responseBody.use { it.write(bytes) }
}
