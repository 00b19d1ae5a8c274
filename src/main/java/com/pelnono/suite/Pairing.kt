package com.pelnono.suite

/**
 * Equality and copy cover all five fields; account may be left out when building one.
 */
data class Pairing(val base: String, val key: String, val device: String,
                   val deviceName: String, val account: String = "")
