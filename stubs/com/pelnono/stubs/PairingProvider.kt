// Stand-in for Ember's pairing provider (content://com.pelnono.chat.pairing), which the Ember app
// on a phone owns. It answers what the suite reads, from rows that tests and the launcher set:
// /pcs (linked computers), /account (the signed-in account's token), /ssh (query, insert, delete
// by host and user) and /sshkey (one row: private key, public key, key line).
package com.pelnono.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.KeyPairGenerator
import java.util.Base64
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.robolectric.Robolectric

class PairingProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.pelnono.chat.pairing"
        /** name, base, key, device, deviceName, account */
        val pcs = mutableListOf<List<String>>()
        var account = ""
        /** name, host, port, user */
        val boxes = mutableListOf<List<Any>>()
        /** private key (PKCS#8, Base64), public key (X.509, Base64), key line; null: an Ember without keys */
        var sshKey: List<String>? = null
        /** false: an Ember too old to add machines (insert answers null) */
        var acceptsBoxes = true

        fun install() { Robolectric.setupContentProvider(PairingProvider::class.java, AUTHORITY) }

        /** A new Ed25519 key pair for this phone, as Ember makes it, into sshKey; returns its key line. */
        fun newSshKey(): String {
            val pair = KeyPairGenerator.getInstance("Ed25519", BouncyCastleProvider()).generateKeyPair()
            val b64 = { b: ByteArray -> Base64.getEncoder().encodeToString(b) }
            // authorized_keys: the type, then the SSH wire form (type and the 32-byte point) in Base64.
            val wire = ByteArrayOutputStream().apply { DataOutputStream(this).run {
                writeInt(11); writeBytes("ssh-ed25519"); writeInt(32); write(pair.public.encoded.takeLast(32).toByteArray()) } }
            val line = "ssh-ed25519 ${b64(wire.toByteArray())} ember-phone"
            sshKey = listOf(b64(pair.private.encoded), b64(pair.public.encoded), line)
            return line
        }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = when (uri.path) {
        "/pcs" -> MatrixCursor(arrayOf("name", "base", "key", "device", "deviceName", "account")).apply { pcs.forEach { addRow(it) } }
        "/account" -> MatrixCursor(arrayOf("token")).apply { if (account.isNotBlank()) addRow(arrayOf(account)) }
        "/ssh" -> MatrixCursor(arrayOf("name", "host", "port", "user")).apply { boxes.forEach { addRow(it) } }
        "/sshkey" -> MatrixCursor(arrayOf("private", "public", "line")).apply { sshKey?.let { addRow(it) } }
        else -> null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (uri.path != "/ssh" || values == null || !acceptsBoxes) return null
        boxes += listOf(values.getAsString("name"), values.getAsString("host"), values.getAsInteger("port"), values.getAsString("user"))
        return Uri.withAppendedPath(uri, boxes.size.toString())
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (host, user) = selectionArgs ?: return 0
        val before = boxes.size
        boxes.removeAll { it[1] == host && it[3] == user }
        return before - boxes.size
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = null
}
