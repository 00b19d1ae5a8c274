// Part of the AI stand-in (AiServer): answers the dice prompt from what it lists.
package com.pelnono.stubs

import com.pelnono.games.NUMBER_WORDS

/** The reply to a dice prompt, or null when the prompt is not one. It opens with a face it holds,
 *  raises by the smallest step, and challenges once that raise would claim over half the dice. */
fun diceReply(system: String, user: String): String? {
    if (!system.startsWith("You are playing Bluff Dice")) return null
    val total = Regex("(\\d+) dice on the table in all").find(user)?.groupValues?.get(1)?.toInt() ?: return null
    val mine = Regex("Your dice: ([1-6 ]+)").find(user)?.groupValues?.get(1)?.trim()?.split(" ") ?: return null
    val bid = Regex("bid higher than ([a-z-]+) ([1-6])s").find(user)
        ?: return "${NUMBER_WORDS[1]} ${mine.first()}s - I hold one."
    val qty = NUMBER_WORDS.indexOf(bid.groupValues[1])
    val face = bid.groupValues[2].toInt()
    val (q, f) = if (face < 6) qty to face + 1 else qty + 1 to 1
    return if (2 * q > total) "challenge - that many is unlikely." else "${NUMBER_WORDS[q]} ${f}s - the smallest raise."
}
