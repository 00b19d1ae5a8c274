package com.pelnono.games

import android.content.Context
import androidx.compose.runtime.MutableState

// Fetch a game by id, filling in the player's own name first if it is not known yet.
suspend fun loadFriendGame(context: Context, id: String, me: MutableState<String>): Result<FriendGame> = try {
    // A failure looking up the player's name fails the whole load before the game is fetched.
    if (me.value.isBlank()) me.value = Friends.me(context)
    Result.success(Friends.parse(Friends.call(context, "/games/one?id=$id").getJSONObject("game")))
} catch (e: Throwable) { Result.failure(e) }
