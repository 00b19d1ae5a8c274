package com.pelnono.suite

/** A remote account we know how to reach. */
data class SshBox(val name: String, val host: String, val port: Int, val user: String)
