// Stand-in for the account bridge that Ember Games uses for chess between friends (games/Friends.kt)
// on loopback. It knows accounts by their bearer token, keeps games in memory and answers what the
// app calls: GET /account/me, /games, /games/one?id=; POST /games/invite {email}, /games/accept,
// /games/decline, /games/remove, /games/resign {id} and /games/move {id, move, n, result?}, which
// it refuses when n is not the number of moves it holds. Errors are {"error":{"message":…}}, 401
// for an unknown token. start() points the app at it (the system property "friends.base").
package com.pelnono.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress

object FriendsBridge {
    class Game(val id: String, val white: String, val black: String) {
        val moves = mutableListOf<String>()
        var status = "invited"
        var result = ""
        /** Accounts that took the game off their list. */
        val removed = mutableSetOf<String>()
    }

    private var server: HttpServer? = null
    /** token -> (email, name) */
    val accounts = mutableMapOf<String, Pair<String, String>>()
    val games = mutableListOf<Game>()
    /** Requests received, newest last ("GET /games", …). */
    val heard = mutableListOf<String>()

    fun start() {
        if (server == null) server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> runCatching { answer(ex) }.onFailure { send(ex, 500, error(it.toString())) } }
            start()
        }
        System.setProperty("friends.base", "http://127.0.0.1:${server!!.address.port}")
        accounts.clear(); games.clear(); heard.clear()
    }

    private fun name(email: String) = accounts.values.firstOrNull { it.first == email }?.second.orEmpty()

    private fun json(g: Game) = JSONObject().put("id", g.id).put("white", g.white).put("black", g.black)
        .put("whiteName", name(g.white)).put("blackName", name(g.black)).put("moves", JSONArray(g.moves))
        .put("status", g.status).put("result", g.result)

    @Synchronized
    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path
        heard += "${ex.requestMethod} $path"
        val me = accounts[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]?.first
            ?: return send(ex, 401, error("Unknown token."))
        val body = if (ex.requestMethod == "POST") JSONObject(ex.requestBody.bufferedReader().readText()) else JSONObject()
        val id = ex.requestURI.query?.substringAfter("id=") ?: body.optString("id")
        val g = games.firstOrNull { it.id == id && (it.white == me || it.black == me) }
        fun game(g: Game) = send(ex, 200, JSONObject().put("game", json(g)))
        when {
            path == "/account/me" -> send(ex, 200, JSONObject().put("email", me))
            path == "/games" -> send(ex, 200, JSONObject().put("games", JSONArray(games.filter {
                (it.white == me || it.black == me) && me !in it.removed }.map { json(it) })))
            path == "/games/invite" -> {
                val friend = body.optString("email").lowercase()
                if (accounts.values.none { it.first == friend } || friend == me)
                    return send(ex, 404, error("No one else has an Ember account with that email."))
                games += Game((games.size + 1).toString(), me, friend)
                game(games.last())
            }
            g == null -> send(ex, 404, error("No such game."))
            path == "/games/one" -> game(g)
            path == "/games/accept" || path == "/games/decline" -> {
                if (g.status != "invited" || g.black != me) return send(ex, 409, error("That invite isn't open."))
                g.status = if (path == "/games/accept") "playing" else "declined"
                game(g)
            }
            path == "/games/remove" -> { g.removed += me; send(ex, 200, JSONObject()) }
            path == "/games/resign" -> {
                g.status = "over"
                g.result = if (g.white == me) "White resigned. Black wins" else "Black resigned. White wins"
                game(g)
            }
            path == "/games/move" -> {
                if (g.status != "playing" || body.optInt("n", -1) != g.moves.size)
                    return send(ex, 409, error("That move came too late: the game has moved on."))
                g.moves += body.getString("move")
                if (body.has("result")) { g.status = "over"; g.result = body.getString("result") }
                game(g)
            }
            else -> send(ex, 404, error("No such path."))
        }
    }
}
