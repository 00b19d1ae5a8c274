/*
 * Holds one chess game's id, agent, move list and update time, with the remaining fields
 * defaulting to empty strings, empty lists or zero.
 */
package com.pelnono.games

data class ChessGame(
    val id: String, val agentKey: String, val agentName: String,
    val moves: List<String>, val updated: Long,
    val whiteKey: String = "", val whiteName: String = "",
    val notes: List<String> = emptyList(), val ms: List<Long> = emptyList(),
    val wrongW: Int = 0, val wrongB: Int = 0)
