// Part of the AI stand-in (AiServer): answers the chess prompt from what it lists.
package com.pelnono.stubs

/** The reply to a chess prompt, or null when the prompt is not one. */
fun chessReply(system: String, user: String): String? = null
