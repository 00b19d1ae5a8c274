package com.pelnono.suite

import android.content.Context
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.sftp.SFTPClient

/** One name in a listed folder; modified is in milliseconds. */
data class Entry(val name: String, val path: String, val dir: Boolean, val size: Long, val modified: Long)

object Sftp {
    private var client: SSHClient? = null
    private var sftp: SFTPClient? = null
    private var on: SshBox? = null

    @Synchronized
    private fun open(ctx: Context, b: SshBox): SFTPClient {
        // Reuse the cached session only for an equal box that is still connected and
        // authenticated.
        val c = client; if (on == b && c != null && c.isConnected && c.isAuthenticated) sftp?.let { return it }
        close()
        val ssh = sshConnect(ctx, b)
        val s = ssh.newSFTPClient()
        client = ssh; sftp = s; on = b
        return s
    }

    @Synchronized
    fun close() {
        runCatching { sftp?.close() }
        runCatching { client?.disconnect() }
        sftp = null; client = null; on = null
    }

    /** Listing + OS detection. Symlink-to-folder counts as a folder. */
    fun list(ctx: Context, b: SshBox, path: String): Pair<String, List<Entry>> {
        val s = open(ctx, b)
        val dir = path.ifEmpty { s.canonicalize(".") }
        // The cheapest possible "what OS is this?": the folder shapes.
        // /Users → mac, "C:…" → windows, anything else → linux.
        if (path.isEmpty()) ctx.getSharedPreferences("ssh_pins", Context.MODE_PRIVATE).edit()
            .putString("os_" + b.host.lowercase(), when { ":" in dir -> "windows"; dir.startsWith("/Users/") -> "mac"; else -> "linux" }).apply()
        val entries = s.ls(dir).filterNot { it.name.startsWith(".") }.map { r ->
            val a = r.attributes
            // A symlink whose target cannot be stat'ed counts as a file.
            val d = if (r.isDirectory) true else if (a.type == net.schmizz.sshj.sftp.FileMode.Type.SYMLINK) runCatching { s.stat(r.path).type == net.schmizz.sshj.sftp.FileMode.Type.DIRECTORY }.getOrDefault(false) else false
            // SFTP mtime is in seconds, and Entry takes milliseconds.
            Entry(r.name, r.path, d, a.size, a.mtime * 1000L)
        }.sortedWith(compareBy({ !it.dir }, { it.name.lowercase() }))
        // Parent path: "/home/u" gives "/home", "/home" gives "/", and "/" gives "" for no parent.
        val up = if (dir == "/") "" else dir.substringBeforeLast('/').ifEmpty { "/" }
        return up to entries
    }

    /** Return a file's bytes (kept on the open session). */
    fun get(ctx: Context, b: SshBox, path: String): ByteArray = open(ctx, b).open(path).use { f -> f.RemoteFileInputStream().use { it.readBytes() } }

    /** Delete one file, or a whole directory tree. */
    fun remove(ctx: Context, b: SshBox, path: String, dir: Boolean) {
        val s = open(ctx, b)
        fun rec(p: String, isDir: Boolean) {
            // Children go first because rmdir needs an empty directory.
            if (!isDir) s.rm(p) else { s.ls(p).forEach { rec(it.path, it.isDirectory) }; s.rmdir(p) }
        }
        rec(path, dir)
    }

    /** Upload bytes into `folder` (empty = home), renaming against collisions. Returns the final name. */
    fun put(ctx: Context, b: SshBox, folder: String, name: String, bytes: ByteArray): String {
        val s = open(ctx, b)
        val dir = folder.ifEmpty { s.canonicalize(".") }.trimEnd('/')
        val dot = name.lastIndexOf('.').let { if (it > 0) it else name.length }
        var target = name; var i = 2
        // Picks the first free name, so "report.txt" becomes "report (2).txt", then "report
        // (3).txt"; a leading-dot name like ".bashrc" gets " (2)" appended at the end.
        while (s.statExistence("$dir/$target") != null) { target = "${name.substring(0, dot)} ($i)${name.substring(dot)}"; i++ }
        // EXCL makes the open fail, rather than overwrite, if a file appears after the existence
        // check.
        s.open("$dir/$target", java.util.EnumSet.of(net.schmizz.sshj.sftp.OpenMode.WRITE, net.schmizz.sshj.sftp.OpenMode.CREAT, net.schmizz.sshj.sftp.OpenMode.EXCL))
            .use { it.RemoteFileOutputStream().use { o -> o.write(bytes) } }
        return target
    }
}
