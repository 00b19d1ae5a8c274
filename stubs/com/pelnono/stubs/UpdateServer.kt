// Stand-in for the app's update server (what com.pelnono.suite.updatesAt points at) on loopback:
// GET /<name>.json answers {versionCode, versionName, url} for the version on offer, and GET on that
// url serves its APK, whole (200), from a Range (206) or 416 past the end, as a download resumes.
// The APK is built by aapt from the app's own manifest and resources at the offered versionCode, so
// Android's package parser reads it as this app at that version.
package com.pelnono.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object UpdateServer {
    private var server: HttpServer? = null
    val base: String get() = "http://127.0.0.1:${server!!.address.port}/"
    /** The version on offer. */
    var code = 2L
    /** Non-null: requests whose path ends with this (".json", ".apk") are answered 500. */
    var broken: String? = null
    /** Non-null: an APK download stops after half its bytes until this opens (10 s at most). */
    var hold: CountDownLatch? = null
    /** The requests received: path, and " <Range>" when there was one. */
    val asked = mutableListOf<String>()

    fun start(): String {
        if (server == null) server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> runCatching { answer(ex) }; ex.close() }
            executor = Executors.newCachedThreadPool()
            start()
        }
        code = 2; broken = null; hold = null; synchronized(asked) { asked.clear() }
        return base
    }

    private val built = mutableMapOf<Long, ByteArray>()

    /** This app at [code]: its manifest and resources packaged by aapt into target/. */
    @Synchronized
    fun apk(code: Long = this.code): ByteArray = built.getOrPut(code) {
        val f = File("target/update-stand-in/ember-games-$code.apk").apply { parentFile.mkdirs() }
        val p = ProcessBuilder("aapt", "package", "-f", "--no-crunch", "--replace-version",
            "--version-code", "$code", "--version-name", "$code.0", "-M", "src/main/AndroidManifest.xml",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-S", "src/main/res", "-F", f.path)
            .redirectErrorStream(true).start()
        val said = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "aapt: $said" }
        f.readBytes()
    }

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path
        val range = ex.requestHeaders.getFirst("Range")
        synchronized(asked) { asked += path + (range?.let { " $it" } ?: "") }
        if (broken?.let { path.endsWith(it) } == true) return ex.sendResponseHeaders(500, -1)
        if (path.endsWith(".json")) {
            val body = JSONObject().put("versionCode", code).put("versionName", "$code.0")
                .put("url", base + "ember-games-$code.apk").toString().toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body)
            return
        }
        val bytes = apk(path.substringAfterLast('-').removeSuffix(".apk").toLong())
        val from = range?.removePrefix("bytes=")?.substringBefore('-')?.toLong() ?: 0L
        if (from >= bytes.size) {
            ex.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
            return ex.sendResponseHeaders(416, -1)
        }
        if (range != null) ex.responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
        ex.sendResponseHeaders(if (range != null) 206 else 200, bytes.size - from)
        val half = (bytes.size / 2).coerceAtLeast(from.toInt())
        ex.responseBody.write(bytes, from.toInt(), half - from.toInt()); ex.responseBody.flush()
        hold?.await(10, TimeUnit.SECONDS)
        ex.responseBody.write(bytes, half, bytes.size - half)
    }
}
