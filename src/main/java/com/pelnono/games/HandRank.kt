/*
 * Declaration order is the category weight. `HandValue` uses `ordinal`, so later entries beat
 * earlier ones.
 */
package com.pelnono.games

enum class HandRank(val title: String) {
    HighCard("High card"), OnePair("Pair"), TwoPair("Two pair"), Trips("Three of a kind"),
    Straight("Straight"), Flush("Flush"), FullHouse("Full house"), Quads("Four of a kind"),
    StraightFlush("Straight flush"), RoyalFlush("Royal flush"),
}
