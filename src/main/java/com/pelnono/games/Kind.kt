package com.pelnono.games

/** A game kind with its name, icon and agents. */
data class Kind(val name: String, val icon: Int, val agents: List<Agent>)
