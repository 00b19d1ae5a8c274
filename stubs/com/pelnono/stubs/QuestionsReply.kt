// Part of the AI stand-in (AiServer): answers the questions prompt from what it lists.
package com.pelnono.stubs

/** The reply to a questions prompt, or null when the prompt is not one. */
fun questionsReply(system: String, user: String): String? = null
