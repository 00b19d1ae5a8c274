package com.pelnono.games

/**
 * The rules and prompts of 20 Questions: reading the model's replies, judging guesses, and deciding when a game
 * is over.
 */
object Questions {

    /** Twenty questions in a game. A guess uses one, the same as a question. */
    const val MAX = 20

    /** Who keeps the secret and who asks. */
    enum class Mode { YOU_KEEP, AI_KEEPS, AI_VS_AI }

    /** The four answers the keeper is allowed to give. */
    enum class Answer(val label: String) {
        YES("Yes"),
        NO("No"),
        SOMETIMES("Sometimes"),
        DONT_KNOW("Don't know")
    }

    /** What to pick the secret from. Its label and description go into the prompts. */
    enum class Category(val label: String, val told: String) {
        ANIMAL("Animal", "an animal"),
        OBJECT("Object", "an everyday object"),
        PERSON("Person or character", "a famous person or a well-known fictional character"),
        PLACE("Place", "a place: a country, city, landmark or kind of place"),
        ANYTHING("Anything", "anything at all that most people would know")
    }

    /** One move by the guesser: a question or a guess, with the keeper's answer. */
    data class Turn(
        val text: String,
        /** The asker is guessing the secret outright rather than asking a question. */
        val guess: Boolean,
        val answer: Answer,
        /** The guesser's reason for the move. */
        val why: String = ""
    ) {
        /** True only when the asker guessed and the keeper said Yes. */
        val right: Boolean get() = guess && answer == Answer.YES
    }

    // ---------------------------------------------------------------------
    // The shape of a game
    // ---------------------------------------------------------------------

    /** How many questions-or-guesses have been used. A guess costs one. */
    fun used(turns: List<Turn>) = turns.size

    /** How many asks the guesser has left. */
    fun left(turns: List<Turn>) = (MAX - used(turns)).coerceAtLeast(0)

    /** The game is won when the asker has guessed the secret. */
    fun guessed(turns: List<Turn>) = turns.any { it.right }

    /** The game is over when it is won or there are no asks left. */
    fun over(turns: List<Turn>) = guessed(turns) || used(turns) >= MAX

    /** True when the guesser found it, false when the asks ran out, null while play is going on. */
    fun guesserWon(turns: List<Turn>): Boolean? = if (over(turns)) guessed(turns) else null

    /** The move on which the secret was guessed, when it was. */
    fun solvedIn(turns: List<Turn>): Int? = turns.indexOfFirst { it.right }.takeIf { it >= 0 }?.plus(1)

    // ---------------------------------------------------------------------
    // Reading the model
    // ---------------------------------------------------------------------

    /** Clean up one line of the model's reply before it is read. */
    private fun plain(s: String): String =
        s.replace(Regex("[*`_#>]"), "")
            .trim().trimStart('-', '•', '–', '—').trim()

    /** Trim a thing named in a reply. */
    private fun unquote(s: String): String =
        s.trim().trim('"', '\'', '“', '”', '‘', '’', '«', '»', '.', '!', '?').trim()

    /** Read the secret the model picked. Null when there is none. */
    fun parseSecret(said: String): String? {
        val lines = said.lines().map { plain(it) }.filter { it.isNotBlank() }
        // The first SECRET line decides.
        lines.firstNotNullOfOrNull { line ->
            Regex("""^\s*secret\s*[:=-]\s*(.+)$""", RegexOption.IGNORE_CASE).find(line)
        }?.let { m ->
            return unquote(Regex("\\s+[-–—]\\s+|\\s*\\(").split(m.groupValues[1]).first())
                .takeIf { it.isNotBlank() && it.length <= 80 }
        }
        // Otherwise a single line with no SECRET: label is taken whole, if it is short enough.
        val picked = lines.singleOrNull() ?: return null
        val thing = unquote(picked)
        return thing.takeIf { it.isNotBlank() && Regex("\\s+").split(it).size <= 5 }
    }

    /**
     * Read an answer out of a sentence. Where two answers are found at the same place, the one declared later in
     * [Answer] wins.
     */
    fun parseAnswer(said: String): Answer? {
        val t = plain(said).lowercase().replace('’', '\'')
        // Where in the sentence a phrase sits, kept with its answer, so the reply is read left to right: the
        // first answer the keeper actually gives, not the first one it happened to list.
        val order = listOf(
            "don't know" to Answer.DONT_KNOW, "do not know" to Answer.DONT_KNOW, "no idea" to Answer.DONT_KNOW,
            "not sure" to Answer.DONT_KNOW, "unknown" to Answer.DONT_KNOW, "unsure" to Answer.DONT_KNOW,
            "sometimes" to Answer.SOMETIMES, "partly" to Answer.SOMETIMES, "partially" to Answer.SOMETIMES,
            "maybe" to Answer.SOMETIMES,
            "yes" to Answer.YES,
            "no" to Answer.NO
        )
        return order.mapNotNull { (word, answer) ->
            Regex("\\b" + Regex.escape(word) + "\\b").find(t)?.range?.first?.let { it to answer }
        }.minWithOrNull(compareBy({ it.first }, { -it.second.ordinal }))?.second
    }

    /** A question or a guess by the guesser, with its reason. */
    data class Ask(val text: String, val guess: Boolean, val why: String = "")

    /**
     * Read the guesser's one line: a question to put to the keeper, or a guess at the secret. Null when no line
     * is either.
     */
    fun parseAsk(said: String): Ask? {
        for (raw in said.lines()) {
            val l = plain(raw)
            val m = Regex("""^(q|question|guess)\s*\d*\s*[:.)-]\s*(.+)$""", RegexOption.IGNORE_CASE).find(l) ?: continue
            val guess = m.groupValues[1].equals("guess", true)
            var text = m.groupValues[2].trim()
            var why = ""
            if (!guess && '?' in text) {
                // The first question mark ends the question and what follows is the asker's reason.
                why = text.substringAfter('?')
                text = text.substringBefore('?') + "?"
            } else {
                val parts = Regex("\\s+[-–—]\\s+").split(text, limit = 2)
                text = parts[0]; why = parts.getOrElse(1) { "" }
            }
            val thing = if (guess) unquote(text) else text.trim()
            if (thing.isBlank()) continue
            return Ask(thing, guess, why.trim().trimStart('-', '–', '—', ':').trim().take(120))
        }
        return null
    }

    private val whWords = setOf("what", "which", "who", "whom", "whose", "where", "when", "why", "how")

    /** Whether a question can be answered with a yes or a no. */
    fun isYesNo(q: String): Boolean {
        val t = q.trim().lowercase()
        if (t.isBlank()) return false
        // A question starting with a WH-word asks for a fact or a choice, not an agreement.
        val first = t.split(Regex("\\W+")).firstOrNull { it.isNotBlank() } ?: ""
        if (first in whWords) return false
        // "either", "or not" and "and/or" keep a question yes/no even where the first pattern matches.
        return !Regex("\\bor\\b").containsMatchIn(t) || Regex("""\b(either|or not|and/or)\b""").containsMatchIn(t)
    }

    // ---------------------------------------------------------------------
    // Matching a guess against the secret
    // ---------------------------------------------------------------------

    // Words left out when names are compared.
    private val articles = setOf("a", "an", "the", "some")

    /** Reduce a word to a rough singular by its ending. */
    private fun single(w: String): String = when {
        w.length > 4 && w.endsWith("ies") -> w.dropLast(3) + "y"
        w.length > 4 && (w.endsWith("ches") || w.endsWith("shes") || w.endsWith("sses") || w.endsWith("xes") || w.endsWith("zes")) -> w.dropLast(2)
        w.length > 3 && w.endsWith("s") && !w.endsWith("ss") && !w.endsWith("us") -> w.dropLast(1)
        else -> w
    }

    /** A common form of a name: lowercase, without articles, each word made singular. */
    fun norm(s: String): String {
        val t = s.lowercase()
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        return t.split(Regex("\\s+")).filter { it.isNotBlank() && it !in articles }.joinToString(" ") { single(it) }
    }

    /**
     * A judged guess against the secret. A guess of "elephant" does not match one of "african elephant", which is
     * near but not the same thing.
     */
    fun sameThing(guess: String, secret: String): Boolean {
        val g = norm(guess)
        val s = norm(secret)
        if (g.isBlank()) return false
        if (g == s) return true
        // A name written as two words here and one there still counts.
        if (g.replace(" ", "") == s.replace(" ", "")) return true
        // Otherwise the guess must be the whole name; a part of it is too general to win.
        return false
    }

    // ---------------------------------------------------------------------
    // Prompts
    // ---------------------------------------------------------------------

    /** The keeper's job: think of a secret and answer truthfully. */
    fun keeperSystem(): String = """You are the Keeper in a game of 20 Questions. You keep one secret thing and answer the Guesser's yes/no questions about it truthfully and consistently."""

    /** Ask the model to choose the secret. It must be something a guesser can plausibly name. */
    fun pickPrompt(category: Category, avoid: List<String> = emptyList()): String =
        "We are starting a game of 20 Questions. Category: ${category.label} (${category.told}). " +
        "Choose one secret thing in this category that a player could reasonably guess. " +
        (if (avoid.isNotEmpty()) "Do not choose any of these: ${avoid.joinToString(", ")}. " else "") +
        "Reply ONLY with one line in this exact form: SECRET: <thing>"

    /** Ask the keeper to answer one question about its secret. */
    fun answerPrompt(secret: String, category: Category, question: String, reminder: Boolean = false): String =
        "You are the Keeper. Your secret is: $secret (category: ${category.label}).\n" +
        "The Guesser asks: \"$question\"\n" +
        (if (reminder) "Your last reply was not one of the four answers. " else "") +
        "Answer only Yes, No, Sometimes or Don't know, and nothing else."

    /** Would this guess name the secret. A right guess ends the game. */
    fun judgePrompt(secret: String, guess: String): String =
        "You are the Keeper. Your secret is: $secret.\n" +
        "The Guesser guesses: '$guess'. Is '$guess' the same thing as your secret? Answer Yes or No."

    /** The guesser's job: narrow it down, then commit. */
    fun guesserSystem(): String = """You are the Guesser in a game of 20 Questions. Ask sharp yes/no questions that halve what is left, and guess when you are fairly sure. Reply with one line only."""

    /** What the guesser sees: the moves so far, the asks left, and the form its one-line reply must take. */
    fun guesserPrompt(category: Category, turns: List<Turn>, language: String = "", reminder: String = ""): String {
        val log = if (turns.isEmpty()) "none yet" else turns.mapIndexed { i, t ->
            val body = if (t.guess) "GUESS: ${t.text}" else "Q: " + t.text.ifBlank { "(skipped)" }
            val said = if (t.guess) (if (t.right) "Right" else "Wrong") else t.answer.label
            "${i + 1}. $body -> $said"
        }.joinToString("\n")
        val left = left(turns)
        return "We are playing 20 Questions. You are the Guesser. Category: ${category.label} (${category.told}).\n" +
            "Questions and answers so far:\n$log\n" +
            "Questions left: $left (a guess uses one)." +
            (if (left == 1) " This is your last: make a guess." else "") + "\n" +
            reminder +
            "Reply with ONE line, either\nQ: <a yes/no question> - why in a few words\nor\nGUESS: <the thing> - why in a few words" +
            languageNote(language)
    }

    /** When a question can't be answered Yes or No. */
    fun notYesNo(q: String): String =
        "Your last question (\"${q.take(80)}\") can't be answered Yes or No. Ask a yes/no question. "

    /** When a reply is not one of the two forms a line may take. */
    fun notOneLine(said: String): String =
        "Your last reply (\"${said.take(80)}\") was not in the form Q: ... or GUESS: ... "

    /** A note asking the guesser to write in the player's language; nothing for English. */
    fun languageNote(language: String): String =
        if (language.isBlank() || language.equals("English", true)) "" else
            " The person playing reads $language: write your question or guess, and your reason, in $language, but " +
            "keep the Q:, GUESS: and SECRET: words in English."

    // ---------------------------------------------------------------------
    // Asking the agents
    // ---------------------------------------------------------------------

    /** The keeper's secret in the game's category, none of [avoid]. A reply without one is asked again, three times in all. */
    fun pickSecret(g: QuestionsGame, avoid: List<String>, keeper: Agent): String {
        repeat(3) { parseSecret(Agents.say(keeper, keeperSystem(), pickPrompt(g.category, avoid)))?.let { return it } }
        throw Exception(questionsTr("%s didn't choose a secret.").format(g.keeperName))
    }

    /** The guesser's next question or guess. A reply that is neither, or a question that isn't yes/no, is asked again with a note. */
    fun nextAsk(guesser: Agent, g: QuestionsGame, turns: List<Turn>, language: String): Ask {
        var reminder = ""
        repeat(3) {
            val said = Agents.say(guesser, guesserSystem(), guesserPrompt(g.category, turns, language, reminder))
            val a = parseAsk(said)
            if (a != null && (a.guess || isYesNo(a.text))) return a
            reminder = if (a == null) notOneLine(said) else notYesNo(a.text)
        }
        throw Exception(questionsTr("%s didn't ask a yes/no question.").format(g.guesserName))
    }

    /** The keeper's answer to a question, or its judgement of a guess. An unreadable answer is asked again. */
    fun answer(ask: Ask, secret: String, keeper: Agent, g: QuestionsGame): Answer {
        repeat(3) { n ->
            val user = if (ask.guess) judgePrompt(secret, ask.text) else answerPrompt(secret, g.category, ask.text, n > 0)
            parseAnswer(Agents.say(keeper, keeperSystem(), user))?.let { return it }
        }
        throw Exception(questionsTr("%s didn't answer Yes, No, Sometimes or Don't know.").format(g.keeperName))
    }
}
