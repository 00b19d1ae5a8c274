// Part of the AI stand-in (AiServer): answers the chess prompt from what it lists.
package com.pelnono.stubs

/** The reply to a chess prompt, or null when the prompt is not one: a mate, else a capture, else
 *  the first of the legal moves listed, with a short reason. */
fun chessReply(system: String, user: String): String? {
    val legal = user.lineSequence().firstOrNull { it.startsWith("Your legal moves:") }
        ?.substringAfter(':')?.split(' ')?.filter { it.isNotBlank() } ?: return null
    val move = legal.firstOrNull { it.endsWith('#') } ?: legal.firstOrNull { 'x' in it } ?: legal.firstOrNull() ?: return null
    return when {
        move.endsWith('#') -> "$move - checkmate"
        'x' in move -> "$move - takes on ${move.substringAfter('x').take(2)}"
        else -> "$move - first of my ${legal.size} moves"
    }
}
