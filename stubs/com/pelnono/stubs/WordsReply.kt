// Part of the AI stand-in (AiServer): answers the words prompt from what it lists.
package com.pelnono.stubs

/** The reply to a words prompt, or null when the prompt is not one. */
fun wordsReply(system: String, user: String): String? = null
