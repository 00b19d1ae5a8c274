// Test and launcher set-up for the stand-ins: Ember's pairing provider with one linked computer
// whose AI API is the loopback AiServer.
package com.pelnono.stubs

object Ember {
    /** Registers the provider, starts the AI stand-in and links one computer (name) to it. */
    fun link(name: String = "Desk") {
        PairingProvider.install()
        AiServer.start()
        AiServer.failWith = null
        AiServer.queued.clear()
        PairingProvider.pcs.clear()
        PairingProvider.pcs += listOf(name, AiServer.base, AiServer.key, "", name, "")
    }
}
