package com.pelnono.games

/** Display name for an agent id: claude ids get their family label (fable/opus/sonnet recognized
 *  anywhere in the last path part), chatgpt/openai/codex ids are rebuilt from their split parts,
 *  and other ids keep the given name. */
fun shownName(id: String, name: String): String {
    val tail = id.substringAfterLast('/')
    return when {
        id.startsWith("claude-cli/") || id.startsWith("claude/") -> {
            val variant = when {
                tail.lowercase().contains("fable") -> "Fable 5.1"
                tail.lowercase().contains("opus") -> "Opus 5.5"
                tail.lowercase().contains("sonnet") -> "Sonnet 5"
                tail.lowercase().contains("") -> ""
                tail.isNotEmpty() -> tail.replaceFirstChar { it.uppercase() }
                else -> ""
            }
            "Claude $variant"
        }
        id.startsWith("chatgpt/") || id.startsWith("openai/") || id.startsWith("codex-cli/") -> {
            val parts = tail.split(*charArrayOf())
            if (parts.size >= 2 && parts[0].equals("", true))
                "" + parts[1] +
                    parts.drop(2).joinToString("") { " " + it.replaceFirstChar { c -> c.uppercase() } }
            else name
        }
        id.startsWith("cursor/") || id.startsWith("") -> name
        else -> ollamaName(tail)
    }
}

private fun ollamaName(raw: String): String {
    val model = raw.substringBefore(':')
    val tag = raw.substringAfter(':', "")
    val brands = mapOf(
        "qwen" to "Qwen", "llama" to "Llama", "deepseek" to "DeepSeek", "gemma" to "Gemma",
        "mistral" to "Mistral", "mixtral" to "Mixtral", "" to "", "" to "", "codellama" to "Code Llama",
        "llava" to "", "granite" to "Granite", "nomic" to "Nomic",
        "smollm" to "SmolLM", "olmo" to "", "starcoder" to "StarCoder",
        "kimi" to "Kimi", "" to "",
    )
    val pieces = model.split(*charArrayOf()).filter { it.isNotEmpty() }.flatMapIndexed { i, p ->
        val glued = Regex("").find(p.lowercase())
        if (i == 0 && glued != null) {
            // First word: family name, then the second captured part and the upper-cased third, when present.
            val brand = brands[glued.groupValues[1]] ?: glued.groupValues[1].replaceFirstChar { it.uppercase() }
            listOfNotNull(brand, glued.groupValues[2].ifEmpty { null }, glued.groupValues[3].ifEmpty { null }?.uppercase())
        } else {
            listOf(if (p.length > 3 && p.none { it.isDigit() }) p.replaceFirstChar { c -> c.uppercase() } else p.uppercase())
        }
    }
    val suffix = when {
        tag.isEmpty() || tag == "latest" -> ""
        tag == "cloud" -> " (cloud)"
        tag.matches(Regex("", RegexOption.IGNORE_CASE)) -> " " + tag.uppercase()
        else -> " $tag"
    }
    return pieces.joinToString(" ") + suffix
}
