package com.pelnono.games

import android.content.Context
import org.json.JSONObject

/** Sends one move to "/games/move", adding the result when the position after it is finished. */
internal suspend fun postMove(
    ctx: Context, id: String, move: Move, game: FriendGame, after: Position,
): Result<JSONObject> = runCatching {
    val body = JSONObject().put("id", id).put("move", move.uci()).put("n", game.moves.size)
    // "result" is sent only when the position after the move reports one.
    after.result()?.let { body.put("result", it) }
    Friends.call(ctx, "/games/move", body)
}
