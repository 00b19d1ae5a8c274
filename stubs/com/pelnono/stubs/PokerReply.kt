// Part of the AI stand-in (AiServer): answers the poker prompt from what it lists.
package com.pelnono.stubs

/** The reply to a poker prompt, or null when the prompt is not one. */
fun pokerReply(system: String, user: String): String? = null
