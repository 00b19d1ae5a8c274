package com.pelnono.suite

/**
 * Equality and copy cover all five fields; account may be left out when building one.
 */
data class Pairing(val base: String, val key: String, val device: String,
                   val deviceName: String, val account: String = "")

/** A computer linked in Ember: its name and how its AI API is reached. */
data class LinkedPc(val name: String, val link: Pairing)

/**
 * Both URIs point at Ember's pairing provider; a query returns null when Ember is absent.
 */
private val PCS = android.net.Uri.parse("content://com.pelnono.chat.pairing/pcs")
private val ACCOUNT = android.net.Uri.parse("content://com.pelnono.chat.pairing/account")

/**
 * Any failure, including no provider, gives an empty list. Columns are read by position: name,
 * base, key, device, deviceName, account.
 */
fun linkedPcs(ctx: android.content.Context): List<LinkedPc> = runCatching {
    fun readPcs(c: android.database.Cursor) = buildList<LinkedPc> {
        while (c.moveToNext()) {
            add(LinkedPc(c.getString(0), Pairing(c.getString(1), c.getString(2), c.getString(3),
                c.getString(4), c.getString(5).orEmpty())))
        }
    }
    ctx.contentResolver.query(PCS, null, null, null, null)?.use(::readPcs)
}.getOrNull().orEmpty()

/**
 * Column 0 of the first account row: the signed-in Ember account's token, blank when no one is
 * signed in or the query fails.
 */
fun emberAccount(ctx: android.content.Context): String = runCatching {
    fun readAccount(c: android.database.Cursor) = if (c.moveToFirst()) c.getString(0) else null
    ctx.contentResolver.query(ACCOUNT, null, null, null, null)?.use(::readAccount)
}.getOrNull().orEmpty()
