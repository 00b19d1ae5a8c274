package com.pelnono.games

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelnono.games.Questions.Answer.DONT_KNOW
import com.pelnono.games.Questions.Answer.NO
import com.pelnono.games.Questions.Answer.YES
import com.pelnono.games.Questions.Mode
import com.pelnono.games.Questions.sameThing
import com.pelnono.games.QuestionsGames.recentSecrets
import com.pelnono.suite.plainly
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Step logic that asks the keeper and the guesser for their next turn, plus the helper
// actions behind the answer buttons.
private fun questionsScreenStep(
    ctx: Context,
    scope: CoroutineScope,
    gameState: MutableState<QuestionsGame?>,
    thinkingState: MutableState<String>,
    failedState: MutableState<Step?>,
    pausedState: MutableState<Boolean>,
    keeperState: MutableState<Agent?>,
    guesserState: MutableState<Agent?>,
    pendingState: MutableState<Questions.Ask?>,
    saidState: MutableState<String>,
) {
    val g = gameState.value ?: return
    // Any in-flight request (non-blank thinking), unresolved failure or pause blocks a new step,
    // so at most one keeper or guesser call runs at a time.
    if (!g.started || g.over || thinkingState.value.isNotBlank() || failedState.value != null || pausedState.value) return
    val keeper = keeperState.value
    val guesser = guesserState.value
    val ask = pendingState.value
    when {
        // 1 · pick a secret (ai-vs-ai / you-guess)
        g.mode != Mode.YOU_KEEP && g.secret.isBlank() -> {
            keeper ?: return
            thinkingState.value = g.keeperName; saidState.value = ""
            val avoid = recentSecrets(ctx, g.category)
            scope.launch {
                val r = withContext(Dispatchers.IO) { runCatching { Questions.pickSecret(g, avoid, keeper) } }
                thinkingState.value = ""
                // The secret is kept only if the same game is still showing and still has no
                // secret, so a restarted game is not overwritten.
                r.onSuccess { s ->
                        gameState.value?.takeIf { it.id == g.id && it.secret.isBlank() }
                            ?.let { questionsScreenKeep(ctx, gameState, it.copy(secret = s)) }
                    }
                    .onFailure { e -> saidState.value = plainly(e, keeper.pc.name); failedState.value = Step.PICK }
            }
        }
        // 2 · ask a question (ai-keeps has the human typing)
        ask == null && g.mode != Mode.AI_KEEPS -> {
            guesser ?: return
            thinkingState.value = g.guesserName; saidState.value = ""
            // The phone language is passed only when the human keeps the secret, and never when it
            // is English.
            val hint = if (g.mode == Mode.YOU_KEEP) phoneLanguage().takeUnless { it.equals("English", true) } ?: "" else ""
            val turns = g.turns
            scope.launch {
                if (g.mode == Mode.AI_VS_AI) delay(700)            // short pause between AI turns
                val r = withContext(Dispatchers.IO) { runCatching { Questions.nextAsk(guesser, g, turns, hint) } }
                thinkingState.value = ""
                // Compared by size against the snapshot taken at launch; if a turn was recorded
                // meanwhile, the stale question is dropped.
                r.onSuccess { a -> if (gameState.value?.turns?.size == turns.size) pendingState.value = a }   // drop it if the turns changed meanwhile
                    .onFailure { e -> saidState.value = plainly(e, guesser.pc.name); failedState.value = Step.GUESS }
            }
        }
        // 3 · answer the guesser's question (the keeper)
        ask != null && g.mode != Mode.YOU_KEEP -> {
            keeper ?: return
            thinkingState.value = g.keeperName; saidState.value = ""
            val secret = g.secret
            scope.launch {
                val r = withContext(Dispatchers.IO) { runCatching { Questions.answer(ask, secret, keeper, g) } }
                thinkingState.value = ""
                // The answer is recorded only if the same question is still pending.
                r.onSuccess { ans -> if (pendingState.value == ask) questionsScreenAnswered(gameState, ctx, pendingState, ask, ans) }
                    .onFailure { e -> saidState.value = plainly(e, keeper.pc.name); failedState.value = Step.ANSWER }
            }
        }
    }
}
private fun questionsScreenResolveTurn(
    ask: Questions.Ask?,
    g: QuestionsGame,
    failedState: MutableState<Step?>,
    gameState: MutableState<QuestionsGame?>,
    ctx: Context,
    pendingState: MutableState<Questions.Ask?>,
) {
    // Cleared first so the step guard lets play continue.
    val f = failedState.value; failedState.value = null
    when {
        // An empty non-guess question answered DONT_KNOW still records a turn, so the guesser
        // loses it.
        f == Step.GUESS -> questionsScreenAnswered(gameState, ctx, pendingState, Questions.Ask("", false, ""), DONT_KNOW)   // couldn't decide → lose the turn
        // A guess is judged locally against the secret; a plain question gets DONT_KNOW.
        ask != null -> questionsScreenAnswered(gameState, ctx, pendingState, ask, if (ask.guess) { if (sameThing(ask.text, g.secret)) YES else NO } else DONT_KNOW)
    }
}
private fun questionsScreenPauseAndClear(
    g: QuestionsGame,
    ask: Questions.Ask?,
    failedState: MutableState<Step?>,
    pausedState: MutableState<Boolean>,
    typedState: MutableState<String>,
    pendingState: MutableState<Questions.Ask?>,
) {
    failedState.value = null
    pausedState.value = true
    // In AI_KEEPS the human typed the question, so it goes back into the text box and leaves
    // pending, letting them edit it and resend after the pause.
    if (g.mode == Mode.AI_KEEPS && ask != null) {
        typedState.value = ask.text
        pendingState.value = null
    }
}
private fun questionsScreenRecordAnswer(
    ask: Questions.Ask,
    gameState: MutableState<QuestionsGame?>,
    ctx: Context,
    pendingState: MutableState<Questions.Ask?>,
    answer: Questions.Answer,
) {
    questionsScreenAnswered(gameState, ctx, pendingState, ask, answer)
}
