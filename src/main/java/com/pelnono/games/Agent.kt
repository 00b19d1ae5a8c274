package com.pelnono.games

import com.pelnono.suite.LinkedPc

/** An agent reached through a linked PC. */
data class Agent(
    val pc: LinkedPc,
    val id: String,
    val name: String,
    val about: String = "",
    val own: Boolean = false,
) {
    val key get() = "${pc.link.base}|$id"
}
