package com.pelnono.suite

import android.util.Log
import org.json.JSONException
import java.io.FileNotFoundException
import java.net.ConnectException
import java.net.NetworkInterface
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.file.AccessDeniedException
import javax.net.ssl.SSLException

// ── PLAIN ERRORS ──
// Every error that REACHES the user in plain words: what happened, and
// what to do where there is something to do. "e.message" is never shown
// as-is unless it was worded for a human.
// The rules, in order:
//   1. An error said on purpose (short, of a generic type, with nothing
//      technical in it) is ALREADY plain words. Show it.
//   2. An HttpProblem in the chain decides the copy by its status code.
//   3. Any other error becomes a sentence based on WHAT it was, with a
//      next step where there is one.

fun plainly(e: Throwable, what: String = ""): String {
    // The full exception goes to the log, since the user only ever sees the plain sentence.
    Log.w("EmberErrors", e.javaClass.name + ": " + e.message, e)
    val at = if (what.isBlank()) tr("the computer") else what
    // The cause chain, at most 8 deep, stopping where a cause points to itself.
    val chain = generateSequence(e) { it.cause?.takeIf { c -> c !== it } }.take(8).toList()

    // 1. Its own plain words, or those of the first HttpProblem in the chain;
    //    otherwise that HttpProblem's status code picks the copy.
    if (saidOnPurpose(e)) return tr(e.message!!.trim())
    // Only the first HttpProblem in the chain counts, and its own wording beats its status code.
    chain.filterIsInstance<HttpProblem>().firstOrNull()?.let { p ->
        if (saidOnPurpose(p)) return tr(p.message!!.trim())
        // With a blank what, a 404 reads "the computer couldn't find that."
        return when (p.code) {
            401, 403 -> tr("Ember isn't allowed in: link it again in Ember.")
            404 -> String.format(tr("%s couldn't find that."), at)
            413 -> tr("That's too big to send.")
            in 500..599 -> String.format(tr("%s ran into a problem. Try again."), at)
            else -> tr("Something went wrong.")
        }
    }

    // 2. Otherwise, by WHAT the error was (never its technical wording)
    for (c in chain) when (c) {
        is ConnectException, is SocketTimeoutException,
        is UnknownHostException, is NoRouteToHostException,
        is PortUnreachableException ->
            return if (online()) String.format(tr("Couldn't reach %s. Is it on?"), at)
                   else tr("No internet connection.")
        is SSLException ->
            return String.format(tr("Couldn't make a safe connection to %s."), at)
        is FileNotFoundException ->
            return if ((c.message ?: "").contains("EACCES")
                || (c.message ?: "").contains("ermission")) tr("Ember isn't allowed to open that file.")
            else tr("That file isn't there any more.")
        is AccessDeniedException, is SecurityException ->
            return tr("Ember isn't allowed to open that file.")
        is OutOfMemoryError -> return tr("That's too big for this phone to open.")
        is SocketException ->
            return if (online()) String.format(tr("The connection to %s dropped. Try again."), at)
                   else tr("No internet connection.")
        is JSONException ->
            return String.format(tr("%s sent an answer Ember couldn't read."), at)
    }
    // Reached when nothing in the first 8 causes matched a known kind.
    return tr("Something went wrong.")
}

// An error was worded ON PURPOSE when it is a short self-contained sentence
// of a GENERIC exception type, with no machine in it at all. This tells a
// refusal written for a human apart from a Java error leaked as-is (a class
// name, a stack line, a raw address, an errno). A RuntimeException whose
// body is pure prose passes; a JSONException or a transport error never
// does, even if its text reads fine, because the TYPE is a machine's.
private val PLAIN_KINDS = setOf(
    Exception::class.java, RuntimeException::class.java,
    IllegalStateException::class.java, IllegalArgumentException::class.java,
    HttpProblem::class.java
)
private val TECHNICAL: List<Regex> = listOf(
    Regex("Exception|Error:|Throwable|errno|java\\.|javax\\.|kotlin\\.|okhttp|android\\."),
    Regex("\\b[a-z]+(\\.[a-z]+)+\\.[A-Z]\\w+"),            // a dotted Class.Path
    Regex("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b"),               // a raw IP
    Regex("\\bE[A-Z]{4,}\\b"),                             // EACCES, ECONNREFUSED
    Regex("(?i)failed to connect|unable to resolve|connection (refused|reset)|timed? ?out|broken pipe"),
    Regex("[{}<>]|\\bnull\\b")                             // JSON, markup, a bare null
)
private fun saidOnPurpose(e: Throwable): Boolean {
    val m = e.message?.trim().orEmpty()
    // Empty or over 300 characters never counts as plain words.
    if (m.isBlank() || m.length > 300) return false
    // Exact class match: a subclass of a listed kind is not treated as worded on purpose.
    if (e.javaClass !in PLAIN_KINDS) return false
    return TECHNICAL.none { it.containsMatchIn(m) }
}

/** True if any network interface is up with a non-loopback, non-link-local
 *  address; assumes online when that can't be checked. */
private fun online(): Boolean = runCatching {
    // A null interface list means offline; only a thrown error falls back to online.
    NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().any { n ->
        n.isUp && !n.isLoopback && n.inetAddresses.toList().any { !it.isLoopbackAddress && !it.isLinkLocalAddress }
    }
}.getOrDefault(true)
