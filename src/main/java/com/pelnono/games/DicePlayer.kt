package com.pelnono.games

/** A human holds no key. */
data class DicePlayer(val name: String, val key: String, val dice: List<Int> = emptyList(), val wrong: Int = 0) {
    /**
     * A whitespace-only key also counts as blank, so that player is human.
     */
    val human get() = key.isBlank()
}
