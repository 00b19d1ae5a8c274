package com.pelnono.games

/** An agent's turn; any failure is returned rather than thrown. */
fun agentTurn(agent: Agent, game: DiceGame): Result<DicePlay> =
    runCatching { DiceTalk.turn(agent, game, game.turn) }
