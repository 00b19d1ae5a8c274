package com.pelnono.games

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelnono.suite.plainly
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun readGame(delegate: MutableState<WordsGame?>): WordsGame? = delegate.value

private fun writeGame(delegate: MutableState<WordsGame?>, game: WordsGame?) = run {
    delegate.value = game
}

private fun readAgent(delegate: MutableState<Agent?>): Agent? = delegate.value

private fun writeAgent(delegate: MutableState<Agent?>, agent: Agent?) = run {
    delegate.value = agent
}

private fun readFirst(delegate: MutableState<Agent?>): Agent? = delegate.value

private fun writeFirst(delegate: MutableState<Agent?>, agent: Agent?) = run {
    delegate.value = agent
}

private fun readPickingFirst(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writePickingFirst(delegate: MutableState<Boolean>, value: Boolean) = run {
    delegate.value = value
}

private fun readPaused(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writePaused(delegate: MutableState<Boolean>, value: Boolean) = run {
    delegate.value = value
}

private fun readKinds(delegate: MutableState<List<Kind>>): List<Kind> = delegate.value

private fun writeKinds(delegate: MutableState<List<Kind>>, value: List<Kind>) = run {
    delegate.value = value
}

private fun readProblem(delegate: MutableState<String>): String = delegate.value

private fun writeProblem(delegate: MutableState<String>, value: String) = run {
    delegate.value = value
}

private fun readPicking(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writePicking(delegate: MutableState<Boolean>, value: Boolean) = run {
    delegate.value = value
}

private fun readThinking(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeThinking(delegate: MutableState<Boolean>, value: Boolean) = run {
    delegate.value = value
}

private fun readSaid(delegate: MutableState<String>): String = delegate.value

private fun writeSaid(delegate: MutableState<String>, value: String) = run {
    delegate.value = value
}

private fun readDictReady(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeDictReady(delegate: MutableState<Boolean>, value: Boolean) = run {
    delegate.value = value
}

private fun readPicked(delegate: MutableState<Int>): Int = delegate.value

private fun writePicked(delegate: MutableState<Int>, value: Int) = run {
    delegate.value = value
}

private fun readBlankAt(delegate: MutableState<Int>): Int = delegate.value

private fun writeBlankAt(delegate: MutableState<Int>, value: Int) = run {
    delegate.value = value
}

private fun readSwapping(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeSwapping(delegate: MutableState<Boolean>, value: Boolean) = run {
    delegate.value = value
}

private fun readOrder(delegate: MutableState<List<Int>>): List<Int> = delegate.value

private fun writeOrder(delegate: MutableState<List<Int>>, value: List<Int>) = run {
    delegate.value = value
}

private fun keepGame(ctx: Context, gameDelegate: MutableState<WordsGame?>, n: WordsGame) {
    // Every kept state is saved as well as shown.
    writeGame(gameDelegate, n); WordsGames.save(ctx, n)
}

private fun agentTurn(
    scope: CoroutineScope,
    gameDelegate: MutableState<WordsGame?>,
    firstDelegate: MutableState<Agent?>,
    agentDelegate: MutableState<Agent?>,
    thinkingDelegate: MutableState<Boolean>,
    dictReadyDelegate: MutableState<Boolean>,
    pausedDelegate: MutableState<Boolean>,
    saidDelegate: MutableState<String>,
    ctx: Context,
) {
    val now = readGame(gameDelegate) ?: return
    // The mover is the first agent on my turn and the opponent agent otherwise. With no first
    // agent set, my turn is left to the player.
    val a = (if (now.myTurn) readFirst(firstDelegate) else readAgent(agentDelegate)) ?: return
    if (readAgent(agentDelegate) == null || now.over || readThinking(thinkingDelegate)
            || !readDictReady(dictReadyDelegate) || readPaused(pausedDelegate)) return
    // Set before launching so a repeat call returns at the check below instead of starting a
    // second search.
    writeThinking(thinkingDelegate, true); writeSaid(saidDelegate, "")
    val watching = readFirst(firstDelegate) != null
    scope.launch {
        // In a watch-match pace the turns (a beat before each move) so it reads.
        if (watching) delay(700)
        // runCatching turns a throw from chooseMove into a result, so the thinking flag is still
        // cleared afterwards.
        val r = withContext(Dispatchers.IO) {
            runCatching { chooseMove(a, now) }
        }
        // Cleared on success and failure alike, before the result is used.
        writeThinking(thinkingDelegate, false)
        r.onSuccess { (move, note) ->
            val cur = readGame(gameDelegate)
            val by = a.name   // whoever actually moved, not "the agent"
            // Only when the game is still on the turn this came from.
            if (cur != null && (cur.updated == now.updated
                    || cur.json().toString() == now.json().toString())) {
                // Applied only if the game still matches the snapshot the move was chosen from, by
                // update stamp or identical JSON; otherwise the result is dropped. A null move
                // with note "SWAP" passes while swapping up to 7 tiles of the mover's rack, so a
                // 5-tile rack swaps all 5. Any other null move is a plain pass.
                keepGame(ctx, gameDelegate,
                    if (move != null) now.played(move, by)
                    else if (note == "SWAP") now.passed(
                        by,
                        (if (now.myTurn) now.mine else now.theirs)
                            .take(minOf(7, (if (now.myTurn) now.mine else now.theirs).length))
                    ) else now.passed(by)
                )
            }
        }
        // A failed search leaves the game unchanged and only shows a message.
        r.exceptionOrNull()?.let { writeSaid(saidDelegate, plainly(it, a.pc.name)) }
    }
}
