/*
 * Tests the self-update path end to end with UpdateServer serving a manifest and APKs. The banner
 * polls the manifest every 15 minutes and downloads a newer version, showing progress. The APK is
 * saved in the cache and handed to a PackageInstaller session, recorded under opened_for.
 * UpdateResult turns the installer's broadcast verdict into a problem text or a confirm prompt.
 * Two more tests cover UpdateButton and fetchAndInstall's resumed, range-based and verified
 * downloads. The rule order starts the server before the activity, so the first poll already
 * reaches it.
 */
package com.pelnono.suite

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelnono.games.GamesActivity
import com.pelnono.stubs.UpdateServer
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelfUpdateTest {
    // Before the app starts: the manifest comes from the stand-in, which offers the installed version.
    @get:Rule(order = 0) val server = object : ExternalResource() {
        // Keeps the previous address so after() can restore it for later tests.
        val was = updatesAt
        // Version code 1 is the installed one, so the first manifest offers nothing newer.
        override fun before() { updatesAt = UpdateServer.start(); UpdateServer.code = 1 }
        override fun after() { updatesAt = was }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<GamesActivity>()

    private val ctx get() = rule.activity
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Server threads append to asked while the test reads it, hence the lock.
     */
    private fun asked(what: String) = synchronized(UpdateServer.asked) { UpdateServer.asked.count { it.startsWith(what) } }
    /**
     * Holds the version code handed to the installer, or 0 when none is pending.
     */
    private fun openedFor() = ctx.getSharedPreferences("self_update", 0).getLong("opened_for", 0)
    private fun saved(code: Long) = File(ctx.cacheDir, "updates/${ctx.packageName}-$code.apk")
    /**
     * The current value of every progress bar on screen.
     */
    private fun progress() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.ProgressBarRangeInfo].current }
    // 15 minutes on, the banner asks for the manifest again.
    private fun nextPoll() {
        val before = asked("/games.json")
        // Each try pushes the Compose clock 15 minutes on until the server has counted a new
        // manifest request.
        rule.waitUntil(10_000) { rule.mainClock.advanceTimeBy(15 * 60 * 1000L); asked("/games.json") > before }
    }
    // The installer's verdict on the last session, sent the way Android sends it.
    private fun verdict(status: Int, message: String? = null) {
        // Lets pending main-thread work run first, so the committed session is listed.
        shadowOf(Looper.getMainLooper()).idle()
        val id = ctx.packageManager.packageInstaller.allSessions.last().sessionId
        // FLAG_NO_CREATE returns only the PendingIntent the app made for this session id, so !!
        // fails if the app never made one.
        PendingIntent.getBroadcast(ctx, id, Intent(ctx, UpdateResult::class.java).setPackage(ctx.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
            .send(ctx, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message))
        // Runs UpdateResult's onReceive on the main looper before the test reads its result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bannerGetsANewerVersionAndHandsItToTheInstaller() {
        // The launch poll counts as the first manifest request.
        rule.waitUntil(10_000) { asked("/games.json") == 1 }
        rule.waitForIdle()
        assertFalse(shown("Getting"))
        UpdateServer.code = 2
        // The latch holds the download part-way, so a progress value between 0.3 and 0.7 can be
        // seen.
        UpdateServer.hold = CountDownLatch(1)
        nextPoll()
        rule.waitUntil(10_000) { shown("Getting Ember Games 2.0") && progress().any { it in 0.3f..0.7f } }
        UpdateServer.hold!!.countDown()
        // opened_for becomes 2 only once the finished file is handed to the installer.
        rule.waitUntil(10_000) { openedFor() == 2L }
        assertArrayEquals(UpdateServer.apk(2), saved(2).readBytes())
        assertEquals(ctx.packageName, ctx.packageManager.packageInstaller.allSessions.single().appPackageName)
        rule.waitUntil(10_000) { !shown("Getting") }
        // A failure verdict with a message: the message is added to the fixed text after a colon.
        verdict(PackageInstaller.STATUS_FAILURE_CONFLICT, "INSTALL_FAILED_UPDATE_INCOMPATIBLE")
        assertEquals("Android couldn't install the update: INSTALL_FAILED_UPDATE_INCOMPATIBLE", UpdateResult.problem)
        // Leaving the screen forgets the hand-over.
        rule.runOnUiThread { ctx.setContent { } }
        rule.waitUntil(5_000) { openedFor() == 0L }
    }

    @Test
    fun aFailedDownloadShowsItsProblemThenHides() {
        // A manifest that can't be read says nothing.
        UpdateServer.code = 2
        // With the manifest broken the poll fails quietly: no banner and no error.
        UpdateServer.broken = ".json"
        nextPoll()
        rule.waitForIdle()
        assertFalse(shown("Getting"))
        // With the manifest readable but the APK failing, the HTTP status shows in the banner.
        UpdateServer.broken = ".apk"
        nextPoll()
        rule.waitUntil(10_000) { shown("Couldn't download the update (error 500)") }
        // Just over four seconds of clock time on, the error hides again.
        rule.mainClock.advanceTimeBy(4100)
        rule.waitUntil(5_000) { !shown("Couldn't download") }
        assertEquals(0L, openedFor())
    }

    @Test
    fun updateButtonShowsTheNewerVersionAndDownloadsIt() {
        UpdateServer.code = 2
        UpdateServer.hold = CountDownLatch(1)
        // UpdateButton on its own screen, reading the same manifest.
        rule.runOnUiThread { ctx.setContent { UpdateButton("games.json", "Ember Games") } }
        rule.waitUntil(10_000) { shown("Version 2.0 is out") }
        rule.onNodeWithText("Ember Games 1.0").assertExists()
        rule.onNodeWithText("Download update").performClick()
        // While the download is held, the button shows a percentage.
        rule.waitUntil(10_000) { shown("%") }
        UpdateServer.hold!!.countDown()
        // The button's label returns once the download has finished.
        rule.waitUntil(10_000) { shown("Download update") }
        assertArrayEquals(UpdateServer.apk(2), saved(2).readBytes())
        verdict(PackageInstaller.STATUS_FAILURE_STORAGE, "not enough space")
        rule.waitUntil(5_000) { shown("Android couldn't install the update: not enough space") }
    }

    @Test
    fun installerVerdicts() {
        val prompt = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Pending user action starts the confirm intent carried in the broadcast.
        ctx.sendBroadcast(Intent(ctx, UpdateResult::class.java).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, prompt))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(prompt.action, shadowOf(ctx.application).nextStartedActivity.action)
        // A failure without a status message gives only the fixed text.
        ctx.sendBroadcast(Intent(ctx, UpdateResult::class.java).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Android couldn't install the update", UpdateResult.problem)
        // An aborted install clears the problem to an empty text.
        ctx.sendBroadcast(Intent(ctx, UpdateResult::class.java).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", UpdateResult.problem)
    }

    @Test
    fun downloadsResumeAndAreChecked() {
        val apk = UpdateServer.apk(2)
        val n = Newest(2, "2.0", UpdateServer.base + "ember-games-2.apk")
        saved(2).parentFile!!.mkdirs()
        // The first 1000 bytes as a partial file make the next fetch ask for bytes=1000-.
        File(saved(2).path + ".part").writeBytes(apk.copyOf(1000))
        // Any other file in the updates directory is deleted on the next fetch.
        File(saved(2).parentFile, "old-1.apk").writeText("left by an older version")
        // A null result means the file downloaded, checked out and went to the installer.
        assertNull(fetchAndInstall(ctx, n) {})
        assertArrayEquals(apk, saved(2).readBytes())
        assertFalse(File(saved(2).parentFile, "old-1.apk").exists())
        // A whole part is answered 416 and kept.
        saved(2).renameTo(File(saved(2).path + ".part"))
        assertNull(fetchAndInstall(ctx, n) {})
        assertArrayEquals(apk, saved(2).readBytes())
        assertEquals(listOf("/ember-games-2.apk bytes=1000-", "/ember-games-2.apk bytes=${apk.size}-"),
            UpdateServer.asked.filter { it.startsWith("/ember-games-2.apk ") })
        // A file that isn't this app at the offered version is fetched again, then refused.
        saved(2).delete()
        // Version 3 offered at version 2's URL: the file doesn't match the offered version, so it
        // is fetched again and then refused.
        assertEquals("The update didn't download properly. Try again.",
            fetchAndInstall(ctx, Newest(3, "3.0", n.url)) {})
        // Two requests without a range, both from the refused version 3 attempt.
        assertEquals(2, UpdateServer.asked.count { it == "/ember-games-2.apk" })
    }
}
