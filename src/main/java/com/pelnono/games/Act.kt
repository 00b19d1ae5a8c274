package com.pelnono.games

/** One betting action. */
sealed interface Act {
    object Fold : Act
    object Check : Act
    object Call : Act
    data class To(val amount: Int) : Act
    object AllIn : Act
}
