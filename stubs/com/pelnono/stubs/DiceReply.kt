// Part of the AI stand-in (AiServer): answers the dice prompt from what it lists.
package com.pelnono.stubs

/** The reply to a dice prompt, or null when the prompt is not one. */
fun diceReply(system: String, user: String): String? = null
