package com.pelnono.games

import android.content.Context
import com.pelnono.suite.emberAccount
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Signed-in calls to the account bridge for games between friends. */
object Friends {

    class NoAccount : Exception("Sign in to your Ember account in Ember to play with a friend.")

    // The system property "friends.base" points the calls at another bridge (a stand-in on this machine).
    private val BASE get() = System.getProperty("friends.base", "https://games-host.example/bridge")

    /** Signed-in bridge call. Throws [NoAccount] when there is no account or the token is refused, otherwise an
     *  exception carrying the server's error message. */
    @Throws(Exception::class)
    fun call(ctx: Context, path: String, body: JSONObject? = null): JSONObject {
        // A blank token fails here, before any network call.
        val tok = emberAccount(ctx).takeIf { it.isNotBlank() } ?: throw NoAccount()
        val c = (URL(BASE + path).openConnection() as HttpURLConnection).apply {
            // Values are milliseconds: 10 s to connect, 15 s per read.
            connectTimeout = 10000; readTimeout = 15000
            setRequestProperty("Authorization", "Bearer $tok")
            if (body != null) {
                // Only a non-null body makes this a POST. Without one the default method is used.
                requestMethod = "POST"; doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toString().toByteArray()) }
            }
        }
        val ok = c.responseCode in 200..299
        // errorStream can be null, which gives empty text.
        val text = (if (ok) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
        // An empty or non-JSON body becomes an empty object, so the fallback message below
        // applies.
        val j = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
        // Checked before the generic failure, so a refused token is reported as NoAccount.
        if (c.responseCode == 401) throw NoAccount()
        if (!ok) throw Exception(j.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
            ?: "Ember's server didn't answer.")
        return j
    }

    /** The signed-in account's email, lower-cased; it is the player id in `/games`. */
    @Throws(Exception::class)
    fun me(ctx: Context): String = call(ctx, "/account/me").optString("email").lowercase()

    fun parse(o: JSONObject) = FriendGame(
        id = o.optString("id"),
        white = o.optString("white"), black = o.optString("black"),
        whiteName = o.optString("whiteName"), blackName = o.optString("blackName"),
        moves = o.optJSONArray("moves")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList(),
        status = o.optString("status"), result = o.optString("result"),
    )

    /** The account's games from `/games`. */
    @Throws(Exception::class)
    fun list(ctx: Context): List<FriendGame> {
        // A missing `games` array gives an empty list rather than an error.
        val a = call(ctx, "/games").optJSONArray("games") ?: return emptyList()
        // Entries that are not objects are skipped.
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { parse(it) }
    }

    // Answer an invite to game `id`, or take a declined or finished game off the list; the replies aren't read.
    @Throws(Exception::class)
    fun accept(ctx: Context, id: String) = call(ctx, "/games/accept", JSONObject().put("id", id))
    @Throws(Exception::class)
    fun decline(ctx: Context, id: String) = call(ctx, "/games/decline", JSONObject().put("id", id))
    @Throws(Exception::class)
    fun remove(ctx: Context, id: String) = call(ctx, "/games/remove", JSONObject().put("id", id))
}
