package com.pelnono.games

// The phases of a turn.
enum class Step { PICK, GUESS, ANSWER }
