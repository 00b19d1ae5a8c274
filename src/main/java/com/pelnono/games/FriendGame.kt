package com.pelnono.games

/** One game between two accounts. Which side is ours comes from the signed-in email passed to [friend]. */
data class FriendGame(
    val id: String,
    val white: String,   // account id (email) playing white
    val black: String,   // account id (email) playing black
    val whiteName: String,
    val blackName: String,
    val moves: List<String>,
    val status: String,
    val result: String,
) {
    /**
     * Any `me` other than white is treated as black. A blank display name falls back to the email,
     * e.g. me == white with blank blackName returns black.
     */
    fun friend(me: String) = if (white == me) blackName.ifBlank { black } else whiteName.ifBlank { white }
}
