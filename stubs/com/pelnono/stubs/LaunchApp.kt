// The start of Ember Games under Robolectric (no phone here): links one computer through the
// stand-ins, signs in to the friends bridge stand-in, points self-update at the update server
// stand-in (offering this version, so nothing downloads), starts the launcher activity GamesActivity, prints what the first screen shows and
// saves a screenshot to target/launch/home.png. Run with: mvn -B test -Dtest=LaunchApp
package com.pelnono.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.pelnono.games.GamesActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    init {
        Ember.link()
        FriendsBridge.start()
        FriendsBridge.accounts["launch-token"] = "you@example.com" to "You"
        PairingProvider.account = "launch-token"
        com.pelnono.suite.updatesAt = UpdateServer.start()
        UpdateServer.code = 1
    }

    @get:Rule val rule = createAndroidComposeRule<GamesActivity>()

    @Test fun launch() {
        rule.waitForIdle()
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.forEach { println("shows: ${it.text}") }
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val out = File("target/launch/home.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }
}
