package com.pelnono.games

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import com.pelnono.suite.tr

/** Asks the bridge for a new game with the account behind [email] (trimmed); the reply carries it as `game`. */
internal fun inviteRequest(ctx: Context, email: MutableState<String>): Result<JSONObject> = runCatching {
    Friends.call(ctx, "/games/invite", JSONObject().put("email", email.value.trim()))
}

/** Runs the "invite a friend" request on the IO dispatcher, clears the busy flag, then hands the new game's `id`
 *  (empty if the response carried none) to [onStarted], or shows the failure's message in [problem]. */
internal suspend fun runInviteFriend(
    ctx: Context,
    email: MutableState<String>,
    sending: MutableState<Boolean>,
    onStarted: (String) -> Unit,
    problem: MutableState<String>,
) {
    // The request runs on the IO dispatcher and the result is handled back on the caller's
    // context.
    val result = withContext(Dispatchers.IO) { inviteRequest(ctx, email) }
    // Cleared before either outcome is handled, so the busy flag resets on success and failure
    // alike.
    sending.value = false
    result.onSuccess { response ->
        onStarted(response.optJSONObject("game")?.optString("id").orEmpty())
    }
    // A failure without a message passes an empty string to tr.
    result.exceptionOrNull()?.let { problem.value = tr(it.message ?: "") }
}
