package com.pelnono.suite

import android.content.ClipboardManager
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.pelnono.games.GamesActivity
import com.pelnono.stubs.PairingProvider
import java.nio.file.Files
import java.security.KeyPairGenerator
import org.apache.sshd.common.config.keys.AuthorizedKeyEntry
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.common.keyprovider.KeyPairProvider
import org.apache.sshd.server.SshServer
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SshTest {
    @get:Rule val rule = createAndroidComposeRule<GamesActivity>()
    private val ctx get() = rule.activity
    private val root = Files.createTempDirectory("sftp-home")
    private lateinit var sshd: SshServer
    /**
     * A getter, so it reads the port only once the server has started; port 0 makes the OS pick a
     * free one.
     */
    private val box get() = SshBox("Box", "127.0.0.1", sshd.port, "pat")
    /**
     * Each call makes a fresh EC P-256 pair, so calling it again gives the server a different host
     * key.
     */
    private fun hostKey() = KeyPairProvider.wrap(KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair())

    // A real SSH server with SFTP on loopback: user pat, whose authorized_keys holds this phone's key line.
    @Before fun start() {
        PairingProvider.install()
        // Parses the key line that newSshKey also stored in PairingProvider.sshKey, so server and
        // client share one key.
        val known = AuthorizedKeyEntry.parseAuthorizedKeyEntry(PairingProvider.newSshKey()).resolvePublicKey(null, PublicKeyEntryResolver.FAILING)
        sshd = SshServer.setUpDefaultServer().apply {
            host = "127.0.0.1"; port = 0
            keyPairProvider = hostKey()
            // Any user but pat, or any other key, is refused.
            setPublickeyAuthenticator { user, key, _ -> user == "pat" && KeyUtils.compareKeys(known, key) }
            subsystemFactories = listOf(SftpSubsystemFactory())
            // Every session is rooted at the temp dir, so SFTP path "/" is root.
            fileSystemFactory = VirtualFileSystemFactory(root)
            start()
        }
    }

    /**
     * Sftp keeps its session between calls (the first test counts one), so it is closed before the
     * server goes.
     */
    @After fun stop() { Sftp.close(); sshd.stop(true); root.toFile().deleteRecursively() }

    /**
     * Null when connecting and disconnecting succeed, else the exception's message.
     */
    private fun refusal(b: SshBox) = runCatching { sshConnect(ctx, b).disconnect() }.exceptionOrNull()?.message

    @Test
    fun listsPutsGetsAndRemovesOnOneSession() {
        Files.createDirectories(root.resolve("tree/sub"))
        Files.writeString(root.resolve("tree/sub/deep.txt"), "deep")
        Files.createDirectory(root.resolve("docs"))
        Files.writeString(root.resolve("b.txt"), "b")
        Files.writeString(root.resolve(".hidden"), "h")
        Files.createSymbolicLink(root.resolve("a-link"), root.fileSystem.getPath("docs"))

        // Listing "" gives "" as the parent, then directories before files, each by name;
        // ".hidden" is left out and the link to docs counts as a directory.
        val (up, home) = Sftp.list(ctx, box, "")
        assertEquals("", up)
        assertEquals(listOf("a-link" to true, "docs" to true, "tree" to true, "b.txt" to false), home.map { it.name to it.dir })
        assertEquals("linux", sshOs(ctx, box))
        assertEquals("report.txt", Sftp.put(ctx, box, "/docs", "report.txt", "one".toByteArray()))
        // A second put of the same name is stored as "report (2).txt" instead of overwriting.
        assertEquals("report (2).txt", Sftp.put(ctx, box, "/docs", "report.txt", "two".toByteArray()))
        assertEquals("two", String(Sftp.get(ctx, box, "/docs/report (2).txt")))
        // " (2)" sorts before ".txt" because a space sorts before a dot.
        assertEquals("/" to listOf("report (2).txt", "report.txt"), Sftp.list(ctx, box, "/docs").let { (u, e) -> u to e.map { it.name } })
        // True removes the whole tree, tree/sub/deep.txt included.
        Sftp.remove(ctx, box, "/tree", true)
        assertFalse(Files.exists(root.resolve("tree")))
        // All the calls above went through one session.
        assertEquals(1, sshd.activeSessions.size)
    }

    @Test
    fun refusalsInPlainWords() {
        assertEquals("Box didn't accept this phone's key. Add it in Settings → Copy this phone's key.", refusal(box.copy(user = "kim")))
        assertEquals(null, refusal(box))
        // The server now shows a different host key from the one seen on the connection before.
        sshd.keyPairProvider = hostKey()
        assertEquals("Box isn't the machine it was before (its key changed)", refusal(box))
        // With no key, the /sshkey query returns an empty cursor.
        PairingProvider.sshKey = null
        assertEquals("Update Ember on this phone to use SSH machines here", refusal(box))
    }

    @Test
    fun machinesSectionListsAddsAndRemoves() {
        PairingProvider.boxes.clear()
        PairingProvider.boxes += listOf("Desk", "desk.local", 2222, "pat")
        PairingProvider.acceptsBoxes = true
        rule.runOnUiThread { ctx.setContent { SshMachinesSection() } }
        // Rows show as user@host:port.
        rule.onNodeWithText("pat@desk.local:2222").assertExists()

        rule.onNodeWithText("Add").performClick()
        // Matches the dialog's button, not the section's "Add".
        val add = rule.onNode(hasText("Add") and hasAnyAncestor(isDialog()))
        rule.onNodeWithText("User").performTextInput("kim")
        // A user without a host is not enough.
        add.assertIsNotEnabled()
        rule.onNodeWithText("IP or host").performTextInput(" pi.local ")
        rule.onNodeWithText("Port").performTextClearance()
        rule.onNodeWithText("Port").performTextInput("99999999999")
        add.performClick()
        // The host is trimmed and also used as the name; a port that cannot be used becomes 22.
        assertEquals(listOf("pi.local", "pi.local", 22, "kim"), PairingProvider.boxes.last())
        // Port 22 is left out of the label.
        rule.onNodeWithText("kim@pi.local").assertExists()

        // The provider's insert now returns null.
        PairingProvider.acceptsBoxes = false
        rule.onNodeWithText("Add").performClick()
        rule.onNodeWithText("User").performTextInput("sam")
        rule.onNodeWithText("IP or host").performTextInput("nas.local")
        add.performClick()
        rule.onNodeWithText("Update Ember on this phone to add machines here").assertExists()

        rule.onNodeWithText("Copy key").performClick()
        // Index 2 is the key line.
        assertEquals(PairingProvider.sshKey!![2], ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
        // Presses the second row's Remove first; delete matches rows by host and user.
        rule.onAllNodes(hasText("Remove")).apply { get(1).performClick(); get(0).performClick() }
        rule.onNodeWithText("No machines yet").assertExists()
        assertEquals(0, PairingProvider.boxes.size)
    }
}
