package com.pelnono.suite

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// A version on offer: its version code, the name people see and where its APK is.
data class Newest(val code: Long, val name: String, val url: String)

// Where the version manifests are read from; a host app or a test run may point it elsewhere.
var updatesAt = "https://app.example/downloads/"

// The brand orange of the progress bar, the update button and the SSH machines title.
internal val orange = Color(0xFFFF7A1A)

// A fresh read of the version manifest; null when it can't be read.
internal fun newest(json: String): Newest? = runCatching {
    val c = (URL(updatesAt + json).openConnection()
            as HttpURLConnection).apply {
        connectTimeout = 10000; readTimeout = 10000
        // Asks caches and proxies not to serve an older manifest.
        setRequestProperty("Cache-Control", "no-cache")
    }
    // A non-2xx reply gives null. Bad JSON, a missing key or a network error also give null,
    // through runCatching.
    if (c.responseCode !in 200..299) null
    else c.inputStream.bufferedReader().use { it.readText() }.let { s ->
        val j = JSONObject(s)
        Newest(j.getLong("versionCode"), j.getString("versionName"), j.getString("url"))
    }
}.getOrNull()

// The version code of this installation.
private fun installed(ctx: Context): Long {
    val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
    return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
}

// Downloads the update, checks the saved file and hands it to the installer. Null when
// the file went to the installer; otherwise a plain sentence saying what went wrong.
internal fun fetchAndInstall(ctx: Context, n: Newest, onProgress: (Float) -> Unit): String? {
    // Fetch, then re-check the saved file before the session ever sees it
    repeat(2) {
        fetchOnce(ctx, n, onProgress)?.let { return it }
        // The same path fetchOnce saves to.
        val saved = File(File(ctx.cacheDir, "updates"), "${ctx.packageName}-${n.code}.apk")
        if (isThisVersion(ctx, saved, n)) {
            onProgress(1f)
            // Null means the session was committed, not that the install succeeded; that result
            // arrives later through UpdateResult.
            return runCatching { sessionInstall(ctx, saved) }.fold({ null }, { plainly(it) })
        }
        // Not this app at this version: delete it so the next attempt downloads it fresh.
        saved.delete()
    }
    return tr("The update didn't download properly. Try again.")
}

// Hand the APK to a PackageInstaller session; the outcome is broadcast to UpdateResult.
private fun sessionInstall(ctx: Context, file: File) {
    val installer = ctx.packageManager.packageInstaller
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        .apply { setAppPackageName(ctx.packageName); setSize(file.length()) }
    val id = installer.createSession(params)
    val session = installer.openSession(id)
    session.use {
        file.inputStream().use { input ->
            session.openWrite("update.apk", 0, file.length()).use { out ->
                input.copyTo(out, 256 * 1024)
                // Flushes the written bytes to storage before the session is committed.
                session.fsync(out)
            }
        }
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        // S+ requires explicit mutability; MUTABLE so the installer can add its status
        // to the intent it delivers to UpdateResult.
        if (Build.VERSION.SDK_INT >= 31) flags = flags or PendingIntent.FLAG_MUTABLE
        // The session id as request code gives each session its own PendingIntent, so
        // FLAG_UPDATE_CURRENT can't overwrite another session's.
        val done = PendingIntent.getBroadcast(
            ctx, id,
            Intent(ctx, UpdateResult::class.java).setPackage(ctx.packageName), flags)
        // Clear any earlier problem before this commit reports its own.
        UpdateResult.problem = ""
        session.commit(done.intentSender)
    }
}

// Is a *file on disk* this exact version of the app, per the installer's own parser?
private fun isThisVersion(ctx: Context, file: File, n: Newest): Boolean {
    if (!file.exists()) return false
    val p = runCatching { ctx.packageManager.getPackageArchiveInfo(file.path, 0) }.getOrNull() ?: return false
    val c = if (Build.VERSION.SDK_INT >= 28) p.longVersionCode else @Suppress("DEPRECATION") p.versionCode.toLong()
    return p.packageName == ctx.packageName && c == n.code
}

// Downloads the APK into the update cache, resuming from <apk>.part over plain
// HttpURLConnection and retrying on errors. Returns null once the file is saved; a
// plain sentence otherwise. Everything else in the cache but the .part is removed first.
private fun fetchOnce(ctx: Context, n: Newest, onProgress: (Float) -> Unit): String? {
    val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
    val apk = File(dir, "${ctx.packageName}-${n.code}.apk")
    val part = File(dir, "${apk.name}.part")
    // An APK saved by an earlier run is reused as is; the caller still checks it with isThisVersion().
    if (apk.exists()) return null
    // Clears APKs and parts left by other versions but keeps this version's part so it can resume.
    dir.listFiles()?.filter { it != part }?.forEach { it.delete() }
    var tries = 0
    while (true) {
        // Re-read on every try, because a failed try may have left more bytes in the part.
        val have = if (part.exists()) part.length() else 0L
        try {
            val c = (URL(n.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20000; readTimeout = 60000
                if (have > 0) setRequestProperty("Range", "bytes=$have-")
            }
            val code = c.responseCode
            if (code == 416 && have > 0) {           // part may already be whole
                if (c.getHeaderField("Content-Range")?.substringAfter('/')?.toLongOrNull() != have) {
                    part.delete()                    // stale part; restart
                    if (++tries > 20) return tr("Couldn't download the update")
                    continue
                }
                break
            }
            if (code !in 200..299) return String.format(tr("Couldn't download the update (error %d)"), code)
            val partial = code == 206
            // On a 206, Content-Length covers only the rest, so the bytes already held are added.
            // Example: have = 4 MB and Content-Length = 6 MB give total = 10 MB, and progress
            // starts at 0.4.
            val total = (if (partial) have else 0L) + c.contentLengthLong.coerceAtLeast(0L)
            // -1 means the length is unknown, which skips the cut-short check below.
            val expected = if (c.contentLengthLong > 0) total else -1L
            var done = if (partial) have else 0L
            c.inputStream.use { input ->
                FileOutputStream(part, partial).use { out ->
                    val buf = ByteArray(256 * 1024)
                    while (true) {
                        val r = input.read(buf)
                        if (r < 0) break
                        out.write(buf, 0, r); done += r
                        if (total > 0) onProgress(done.toFloat() / total)
                    }
                }
            }
            // Throwing lands in the catch, so the next try resumes from the part's current length.
            if (expected > 0 && part.length() < expected) throw IOException("download cut short")
            break
        } catch (e: Exception) {
            // Up to 20 retries with a 3 s pause each, so about a minute of pauses on top of the
            // timeouts.
            if (++tries > 20) return plainly(e, "app.example")
            Thread.sleep(3000)  // pause before the next try
        }
    }
    // The final name appears only after the download finished, so a present APK is never half
    // written.
    return if (part.renameTo(apk)) null else tr("Couldn't save the update")
}

// A quiet banner: every 15 minutes it looks for a newer version and, once per version,
// downloads it and hands it to the installer, showing progress and any problem. It
// shows nothing while idle.
@Composable
fun SelfUpdate(json: String, appName: String) {
    val ctx = LocalContext.current
    var progress by remember { mutableStateOf<Float?>(null) }
    var note by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        val asked = ctx.getSharedPreferences("self_update", Context.MODE_PRIVATE)
        while (true) {
            val n = withContext(Dispatchers.IO) { newest(json) }
            // "opened_for" records versions already handed to the installer, so a declined or
            // failed install isn't started again every 15 minutes. The button can still start it.
            if (n != null && n.code > installed(ctx) && asked.getLong("opened_for", 0) != n.code) {
                note = String.format(tr("Getting %s %s"), appName, n.name)
                progress = 0f
                val problem = withContext(Dispatchers.IO) {
                    fetchAndInstall(ctx, n) { f -> progress = f }
                }
                if (problem == null) asked.edit().putLong("opened_for", n.code).apply()
                note = problem ?: ""
                progress = null
                if (problem != null) {
                    // A problem stays on screen for 4 s, then the banner hides again.
                    delay(4000)
                    note = ""
                }
            }
            delay(15 * 60 * 1000L)
        }
    }
    DisposableEffect(Unit) {
        ClearOpenedFlag(ctx)
    }
    if (progress == null && note.isEmpty()) return
    Box(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp), Alignment.TopCenter) {
        Column(Modifier
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(16.dp))
            .padding(horizontal = 18.dp, vertical = 14.dp)) {
            Text(note, fontSize = 13.sp)
            progress?.let { f ->
                LinearProgressIndicator({ f }, Modifier.fillMaxWidth().padding(top = 10.dp), color = orange)
            }
        }
    }
}

// The installed version, and a button to download and install a newer one when
// there is one.
@Composable
fun UpdateButton(json: String, appName: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val mine = remember {
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: ""
    }
    var newer by remember { mutableStateOf<Newest?>(null) }
    var looked by remember { mutableStateOf(false) }
    var progress: Float? by remember { mutableStateOf(null) }
    var note by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        // Null when the manifest can't be read or isn't newer, which hides the button.
        newer = withContext(Dispatchers.IO) { newest(json) }?.takeIf { it.code > installed(ctx) }
        looked = true
    }
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(appName + " " + mine, fontSize = 14.sp)
            // The download's own note first, then the installer's result, then the
            // outcome of the version check.
            Text(note.ifEmpty { UpdateResult.problem }.ifEmpty {
                    if (!looked) "Checking for updates…"
                    else newer?.let { String.format(tr("Version %s is out"), it.name) }
                        ?: String.format(tr("This version of %s is already installed"), appName)
                }, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        newer?.let { n ->
            val p = progress
            // The button fills as the download lands.
            Box(Modifier
                .clip(RoundedCornerShape(20.dp))
                .border(1.5.dp, orange, RoundedCornerShape(20.dp))
                .drawBehind { p?.let { drawRect(orange, size = size.copy(width = size.width * it)) } }
                .clickable(enabled = p == null) {
                    // The click is disabled while progress is non-null, so a second download never
                    // writes the same .part at the same time.
                    progress = 0f; note = ""
                    scope.launch {
                        val problem = withContext(Dispatchers.IO) {
                            fetchAndInstall(ctx, n) { f -> progress = f }
                        }
                        progress = null; note = problem ?: ""
                    }
                }
                .padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(
                    p?.let { "${(it * 100).toInt()}%" } ?: "Download update",
                    fontSize = 14.sp,
                    color = if (p != null && p > 0.5f) Color.Black else orange
                )
            }
        }
    }
}
