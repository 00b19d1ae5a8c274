// Part of the AI stand-in (AiServer): answers the poker prompt from what it lists.
package com.pelnono.stubs

/** The reply to a poker prompt, or null when the prompt is not one. */
fun pokerReply(system: String, user: String): String? {
    if ("poker" !in system) return null
    // The prompt's "Your legal actions: fold; check; bet N, …" line: check if listed, else call, else fold.
    val legal = user.lines().lastOrNull { it.startsWith("Your legal actions:") }
        ?.substringAfter(':')?.split(';')?.map { it.trim() } ?: return "fold - I can't see my options"
    return when {
        "check" in legal -> "check - I'll see what comes"
        legal.any { it.startsWith("call") } -> "call - the price is fine"
        else -> "fold - not worth it"
    }
}
