package com.pelnono.suite

import android.content.Context
import net.schmizz.sshj.common.SecurityUtils
import net.schmizz.sshj.transport.verification.HostKeyVerifier
import java.security.PublicKey

// TOFU host-key pinning (not stock known-hosts): the first fingerprint
// seen for a host:port is the trusted one; a different key afterwards is
// refused.
internal class Pinning(private val ctx: Context) : HostKeyVerifier {
    override fun verify(hostname: String?, port: Int, key: PublicKey?): Boolean {
        if (key == null) return false
        val sp = ctx.getSharedPreferences("ssh_pins", Context.MODE_PRIVATE)
        // Host is lowercased so case variants share one pin; a null host pins under an empty name.
        val k = "pin_" + (hostname ?: "").lowercase() + ":" + port
        val fp = SecurityUtils.getFingerprint(key)
        val pinned = sp.getString(k, "") ?: ""
        // First sight stores the fingerprint asynchronously and accepts; later keys must match it
        // exactly.
        return if (pinned.isBlank()) { sp.edit().putString(k, fp).apply(); true } else pinned == fp
    }
    /**
     * No algorithm preference is taken from stored pins.
     */
    override fun findExistingAlgorithms(hostname: String?, port: Int): List<String> = emptyList()
}
