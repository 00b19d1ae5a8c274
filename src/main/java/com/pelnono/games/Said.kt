package com.pelnono.games

// A word that was said: the word, its points (null when none were given),
// the "by" flag, and the reason given for it.
data class Said(val word: String, val amount: Int?, val by: Boolean, val why: String)
