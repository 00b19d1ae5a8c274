// Part of the AI stand-in (AiServer): answers the questions prompt from what it lists.
// As keeper it picks the first thing of the prompt's category that the prompt doesn't rule out and
// answers questions about the letter its secret starts with (others: Don't know); as guesser it
// asks about first letters of the things still possible, then guesses.
package com.pelnono.stubs

// The things it knows, by the category label the prompts give.
private val things = mapOf(
    "Animal" to listOf("giraffe", "penguin", "octopus", "tiger"),
    "Object" to listOf("umbrella", "teapot", "bicycle", "ladder"),
    "Person or character" to listOf("Sherlock Holmes", "Cleopatra", "Mickey Mouse"),
    "Place" to listOf("Paris", "Venice", "Mount Everest"),
)

private fun known(category: String) = things[category] ?: things.values.flatten()

/** The reply to a questions prompt, or null when the prompt is not one. */
fun questionsReply(system: String, user: String): String? {
    if ("game of 20 Questions" !in system) return null
    val category = Regex("""Category: (.+?) \(""").find(user)?.groupValues?.get(1).orEmpty()
    val secret = Regex("""Your secret is: (.*?)(?: \(category: [^)]*\))?\.?\n""").find(user)?.groupValues?.get(1).orEmpty()
    return when {
        "SECRET: <thing>" in user -> {
            val avoid = Regex("""Do not choose any of these: (.*?)\. """).find(user)?.groupValues?.get(1)
                ?.split(", ").orEmpty()
            "SECRET: " + (known(category).firstOrNull { it !in avoid } ?: known("").first { it !in avoid })
        }
        "The Guesser guesses: '" in user -> {
            val guess = user.substringAfter("The Guesser guesses: '").substringBefore("'")
            if (guess.equals(secret, true)) "Yes" else "No"
        }
        "The Guesser asks:" in user -> {
            val letter = Regex("""the letter (\w)\?""").find(user)?.groupValues?.get(1) ?: return "Don't know"
            if (secret.startsWith(letter, true)) "Yes" else "No"
        }
        else -> guesserReply(category, user)
    }
}

// The guesser: the things of the category, narrowed by the answers so far.
private fun guesserReply(category: String, user: String): String {
    var left = known(category)
    val asked = mutableSetOf<String>()
    Regex("""^\d+\. (Q|GUESS): (.*) -> (\w+)""", RegexOption.MULTILINE).findAll(user).forEach { m ->
        val (kind, text, said) = m.destructured
        val letter = Regex("""the letter (\w)\?""").find(text)?.groupValues?.get(1)
        if (kind == "GUESS") left = left - text
        else if (letter != null) {
            asked += letter
            left = left.filter { it.startsWith(letter, true) == (said == "Yes") }
        }
    }
    val next = left.map { it.take(1).uppercase() }.firstOrNull { it !in asked }
    return if (next == null || left.size == 1 || "make a guess" in user) "GUESS: ${left.firstOrNull() ?: "nothing"} - it fits every answer"
    else "Q: Does its name start with the letter $next? - that splits what is left"
}
