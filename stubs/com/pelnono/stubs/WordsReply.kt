// Part of the AI stand-in (AiServer): answers the words prompt from what it lists.
package com.pelnono.stubs

/** The reply to a words prompt, or null when the prompt is not one. It plays the first of the
 *  listed plays ("QUIZ at H8 across (64)"), without its score. */
fun wordsReply(system: String, user: String): String? {
    if (!user.startsWith("We are playing a crossword tile game")) return null
    val plays = user.substringAfter("Your best plays, with their scores:\n").lines()
    return plays.firstNotNullOfOrNull { Regex("^([A-Z]+ at [A-O]\\d+ (across|down)) \\(\\d+\\)$").find(it)?.groupValues?.get(1) }
}
