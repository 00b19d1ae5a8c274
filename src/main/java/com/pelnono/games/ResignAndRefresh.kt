/*
 * Sends a resign request for one game on the IO dispatcher. If the call succeeds and returns a
 * game object, the shared game state is replaced with the parsed result.
 */
package com.pelnono.games

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Resign the current game, then refresh the game with the server's final state.
suspend fun resignAndRefresh(context: Context, id: String, game: MutableState<FriendGame?>) {
    val result = withContext(Dispatchers.IO) {
        try { Result.success(Friends.call(context, "/games/resign", JSONObject().put("id", id))) }
        catch (e: Throwable) { Result.failure(e) }
    }
    // On failure the game state is left unchanged.
    if (result.isSuccess) {
        val fresh = result.getOrNull()?.optJSONObject("game")
        if (fresh != null) game.value = Friends.parse(fresh)
    }
}
