/*
 * Keeps a list of SSH machines and this phone's Ed25519 key pair in another app's content
 * provider, and opens SSH sessions with them. Listing, adding, forgetting and reading the key line
 * catch every error and fall back to an empty list, false, nothing or an empty string. sshConnect
 * first makes sure the BouncyCastle provider is at position 1. It then reads the Base64 key pair,
 * pins the host key, connects and authenticates. On any failure it disconnects and throws a new
 * exception carrying the readable text from sshSaid.
 */
package com.pelnono.suite

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.Security
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.transport.TransportException
import net.schmizz.sshj.userauth.UserAuthException
import org.bouncycastle.jce.provider.BouncyCastleProvider

private val SSH_LIST = Uri.parse("content://com.pelnono.chat.pairing/ssh")
private val SSH_KEY = Uri.parse("content://com.pelnono.chat.pairing/sshkey")

/**
 * Columns are read by position, with column 2 as an integer; a null cursor or any exception gives
 * an empty list.
 */
fun sshBoxes(ctx: Context): List<SshBox> = runCatching {
    fun readBoxes(c: android.database.Cursor) = buildList<SshBox> {
        while (c.moveToNext()) {
            add(SshBox(c.getString(0), c.getString(1), c.getInt(2), c.getString(3)))
        }
    }
    ctx.contentResolver.query(SSH_LIST, null, null, null, null)?.use(::readBoxes)
}.getOrNull().orEmpty()

fun addSshBox(ctx: Context, b: SshBox): Boolean = runCatching {
    ctx.contentResolver.insert(SSH_LIST, ContentValues().apply {
        put("name", b.name); put("host", b.host); put("port", b.port); put("user", b.user)
    }) != null
}.getOrDefault(false)

fun forgetSshBox(ctx: Context, b: SshBox) {
    // The selection is null and only host and user go as arguments, so the provider itself must
    // match rows on those two values; errors are ignored.
    runCatching { ctx.contentResolver.delete(SSH_LIST, null, arrayOf(b.host, b.user)) }
}

fun sshKeyLine(ctx: Context): String = runCatching {
    // The line comes from column 2 of the first key row, while sshConnect reads columns 0 and 1 of
    // the same row.
    fun readKeyLine(c: android.database.Cursor) = if (c.moveToFirst()) c.getString(2) else null
    ctx.contentResolver.query(SSH_KEY, null, null, null, null)?.use(::readKeyLine)
}.getOrNull().orEmpty()

fun bouncyCastle() {
    val bc = Security.getProvider("BC")
    // A "BC" provider of another class is removed and replaced, so the "BC" lookup in sshConnect
    // reaches this library's implementation.
    if (bc is BouncyCastleProvider) return
    Security.removeProvider("BC")
    Security.insertProviderAt(BouncyCastleProvider(), 1)
}

/**
 * Turns a connection failure into a sentence naming the machine; a TransportException whose
 * message contains "verify", in any case, is reported as a changed host key.
 */
fun sshSaid(e: Exception, b: SshBox): String = when (e) {
    is UnknownHostException -> tr("Couldn't find %s").format(b.host)
    is SocketTimeoutException, is ConnectException -> tr("%s didn't answer").format(b.name)
    is UserAuthException -> tr("%s didn't accept this phone's key. Add it in Settings → Copy this phone's key.").format(b.name)
    is TransportException -> when {
        (e.message ?: "").contains("verify", true) ->
            tr("%s isn't the machine it was before (its key changed)").format(b.name)
        else -> plainly(e, b.name)
    }
    else -> plainly(e, b.name)
}

@Throws(Exception::class)
fun sshConnect(ctx: Context, b: SshBox): SSHClient {
    bouncyCastle()
    fun readKeyPair(k: android.database.Cursor) = if (k.moveToFirst()) k.getString(0) to k.getString(1) else null
    val key = ctx.contentResolver.query(SSH_KEY, null, null, null, null)?.use(::readKeyPair)
    // A null cursor or an empty key table both land here, before any network work.
    val (priv64, pub64) = key ?: throw Exception(tr("Update Ember on this phone to use SSH machines here"))
    val kf = java.security.KeyFactory.getInstance("Ed25519", "BC")
    val decode = { text: String -> android.util.Base64.decode(text, android.util.Base64.NO_WRAP) }
    // The private key is PKCS#8 and the public key is X.509 encoded, both decoded from Base64
    // without line breaks.
    val priv = kf.generatePrivate(java.security.spec.PKCS8EncodedKeySpec(decode(priv64)))
    val pubk = kf.generatePublic(java.security.spec.X509EncodedKeySpec(decode(pub64)))
    val s = SSHClient()
    try {
        s.addHostKeyVerifier(Pinning(ctx))
        // Timeouts are in milliseconds: 15 s to connect, 60 s for socket reads.
        s.connectTimeout = 15_000
        s.timeout = 60_000
        s.connect(b.host, b.port)
        // Send keep-alives every 20 seconds so an idle connection stays open.
        s.connection.keepAlive.keepAliveInterval = 20
        s.authPublickey(b.user, object : net.schmizz.sshj.userauth.keyprovider.KeyProvider {
            override fun getPrivate() = priv
            override fun getPublic() = pubk
            override fun getType() = net.schmizz.sshj.common.KeyType.ED25519
        })
        return s
    } catch (e: Exception) {
        // Disconnect errors are swallowed so the thrown message describes the original failure;
        // the original exception is not attached as the cause.
        runCatching { s.disconnect() }
        throw Exception(sshSaid(e, b))
    }
}
