package com.pelnono.suite

import java.util.Locale

/** Translations for the device language, or none when it has no word book. */
object Words {
    /**
     * Chosen once from the default locale; a later language change isn't picked up. "in" is Java's
     * older code for Indonesian.
     */
    private val words: Map<String, String>? = when (Locale.getDefault().language) {
        "ja" -> Japanese.words
        "ko" -> Korean.words
        "zh" -> Chinese.words
        "de" -> German.words
        "fr" -> French.words
        "es" -> Spanish.words
        "it" -> Italian.words
        "pt" -> Portuguese.words
        "nl" -> Dutch.words
        "ar" -> Arabic.words
        "hi" -> Hindi.words
        "id", "in" -> Indonesian.words
        "pl" -> Polish.words
        "ru" -> Russian.words
        "tr" -> Turkish.words
        "vi" -> Vietnamese.words
        else -> null
    }

    /**
     * Exact match first, then the trimmed text; untranslated text comes back unchanged.
     */
    fun of(text: String): String =
        words?.let { it[text] ?: it[text.trim()] } ?: text
}

/** The text in the phone's language when its word book has it, else the English. */
fun tr(text: String): String = Words.of(text)
