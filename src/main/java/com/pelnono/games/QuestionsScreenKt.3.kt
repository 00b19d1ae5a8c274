package com.pelnono.games

import android.content.Context

// State readers and writers for the questions screen, plus the helpers that update the
// current game: choosing the keeper or guesser, and recording an answer.

// State reads and writes for the screen.
private fun readGame(gameState: androidx.compose.runtime.MutableState<QuestionsGame?>): QuestionsGame? = gameState.value
private fun readKinds(kindsState: androidx.compose.runtime.MutableState<List<Kind>>): List<Kind> = kindsState.value
private fun readProblem(problemState: androidx.compose.runtime.MutableState<String>): String = problemState.value
private fun readKeeper(keeperState: androidx.compose.runtime.MutableState<Agent?>): Agent? = keeperState.value
private fun readGuesser(guesserState: androidx.compose.runtime.MutableState<Agent?>): Agent? = guesserState.value
private fun readPickingKeeper(pickingKeeperState: androidx.compose.runtime.MutableState<Boolean>): Boolean = pickingKeeperState.value
private fun readPickingGuesser(pickingGuesserState: androidx.compose.runtime.MutableState<Boolean>): Boolean = pickingGuesserState.value
private fun readPending(pendingState: androidx.compose.runtime.MutableState<Questions.Ask?>): Questions.Ask? = pendingState.value
private fun readThinking(thinkingState: androidx.compose.runtime.MutableState<String>): String = thinkingState.value
private fun readFailed(failedState: androidx.compose.runtime.MutableState<Step>): Step = failedState.value
private fun readSaid(saidState: androidx.compose.runtime.MutableState<String>): String = saidState.value
private fun readPaused(pausedState: androidx.compose.runtime.MutableState<Boolean>): Boolean = pausedState.value
private fun readTyped(typedState: androidx.compose.runtime.MutableState<String>): String = typedState.value
private fun writeGame(gameState: androidx.compose.runtime.MutableState<QuestionsGame?>, game: QuestionsGame?) { gameState.value = game }
private fun writeKinds(kindsState: androidx.compose.runtime.MutableState<List<Kind>>, kinds: List<Kind>) { kindsState.value = kinds }
private fun writeProblem(problemState: androidx.compose.runtime.MutableState<String>, text: String) { problemState.value = text }
private fun writeKeeper(keeperState: androidx.compose.runtime.MutableState<Agent?>, agent: Agent?) { keeperState.value = agent }
private fun writeGuesser(guesserState: androidx.compose.runtime.MutableState<Agent?>, agent: Agent?) { guesserState.value = agent }
private fun writePickingKeeper(pickingKeeperState: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { pickingKeeperState.value = value }
private fun writePickingGuesser(pickingGuesserState: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { pickingGuesserState.value = value }
private fun writePending(pendingState: androidx.compose.runtime.MutableState<Questions.Ask?>, ask: Questions.Ask?) { pendingState.value = ask }
private fun writeThinking(thinkingState: androidx.compose.runtime.MutableState<String>, text: String) { thinkingState.value = text }
private fun writeFailed(failedState: androidx.compose.runtime.MutableState<Step>, step: Step) { failedState.value = step }
private fun writeSaid(saidState: androidx.compose.runtime.MutableState<String>, text: String) { saidState.value = text }
private fun writePaused(pausedState: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { pausedState.value = value }
private fun writeTyped(typedState: androidx.compose.runtime.MutableState<String>, text: String) { typedState.value = text }

// Sets the game and saves it.
private fun keepGame(ctx: Context, gameState: androidx.compose.runtime.MutableState<QuestionsGame?>, updated: QuestionsGame) { writeGame(gameState, updated); QuestionsGames.save(ctx, updated) }
// Assigns the Keeper pick; a name equal to the guesser's gets a " 2" suffix.
private fun pickKeeper(keeperState: androidx.compose.runtime.MutableState<Agent?>, pickingKeeperState: androidx.compose.runtime.MutableState<Boolean>, gameState: androidx.compose.runtime.MutableState<QuestionsGame?>, ctx: Context, agent: Agent) {
    writeKeeper(keeperState, agent); writePickingKeeper(pickingKeeperState, false)
    // The stored guesser name is compared, so only the agent picked second gets the " 2" suffix.
    // With no game loaded the comparison is false and the plain name is kept.
    val name = if (readGame(gameState)?.guesserName == agent.name) "${agent.name} 2" else agent.name
    // Throws if no game is loaded, but only after the keeper state and picking flag above have
    // already been written.
    keepGame(ctx, gameState, readGame(gameState)!!.copy(keeperKey = agent.key, keeperName = name))
}
// Assigns the Guesser pick; a name equal to the keeper's gets a " 2" suffix.
private fun pickGuesser(guesserState: androidx.compose.runtime.MutableState<Agent?>, pickingGuesserState: androidx.compose.runtime.MutableState<Boolean>, gameState: androidx.compose.runtime.MutableState<QuestionsGame?>, ctx: Context, agent: Agent) {
    writeGuesser(guesserState, agent); writePickingGuesser(pickingGuesserState, false)
    // The stored keeper name may already carry a suffix. Picking "A" as keeper and then as guesser
    // yields "A" and "A 2".
    val name = if (readGame(gameState)?.keeperName == agent.name) "${agent.name} 2" else agent.name
    // Same rule as pickKeeper: a missing game throws here, after the guesser state and flag are
    // set.
    keepGame(ctx, gameState, readGame(gameState)!!.copy(guesserKey = agent.key, guesserName = name))
}
// Records the answered question as a turn, saves the game and clears the pending question.
private fun answered(gameState: androidx.compose.runtime.MutableState<QuestionsGame?>, ctx: Context, pendingState: androidx.compose.runtime.MutableState<Questions.Ask?>, ask: Questions.Ask, answer: Questions.Answer) {
    // Without a game nothing is recorded and the pending question stays set.
    val now = readGame(gameState) ?: return
    // The turn is appended, so turns stay in answer order. keepGame updates screen state before
    // saving.
    keepGame(ctx, gameState, now.copy(
        turns = now.turns + Questions.Turn(ask.text, ask.guess, answer, ask.why),
    ))
    // Cleared only after keepGame returns. If saving throws, the question stays pending while the
    // in-memory game already holds the turn.
    writePending(pendingState, null)
}
