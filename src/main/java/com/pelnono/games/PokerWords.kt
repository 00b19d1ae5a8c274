package com.pelnono.games

import java.util.Locale

/** Poker wording in the device language, falling back to the general translation. */
fun pokerTr(text: String): String = PokerWords.of(Locale.getDefault().language, text) ?: tr(text)
