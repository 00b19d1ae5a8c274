package com.pelnono.games

/** An AI player's turn: the chosen action (null when none), its reason, and the wrong count. */
data class AiTurn(val act: Act?, val why: String, val wrong: Int)
