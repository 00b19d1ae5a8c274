/*
 * Checks how agents load, how a chat call goes and how the agent picker works, all against stub
 * servers. Ember.link() runs before each test to link a computer, which these tests name Desk.
 * Agents.load returns kinds plus a problem string, which is empty when all went well. The agents
 * in those kinds carry the key and id that Agents.say and AgentSheet use. Stub state on AiServer
 * (queued replies, failWith, asked requests) is set before a call and read after it.
 */
package com.pelnono.games

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelnono.stubs.AiServer
import com.pelnono.stubs.Ember
import com.pelnono.stubs.PairingProvider
import com.pelnono.suite.HttpProblem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentsTest {
    @get:Rule val rule = createAndroidComposeRule<GamesActivity>()
    private val ctx get() = rule.activity

    @Before fun link() = Ember.link()

    /**
     * Six kinds come back in a fixed order, each with its icon. Notes helper and Ember AI share
     * the robot icon, and each kind here holds exactly one agent.
     */
    @Test fun loadsKindsWithNamesIconsAndOrder() {
        val (kinds, problem) = Agents.load(ctx)
        assertEquals("", problem)
        assertEquals(listOf("Notes helper", "Ember AI", "Claude", "GPT", "Cursor", "Ollama"), kinds.map { it.name })
        assertEquals(listOf(R.drawable.ic_robot, R.drawable.ic_robot, R.drawable.ic_claude, R.drawable.ic_gpt,
            R.drawable.ic_cursor, R.drawable.ic_llama), kinds.map { it.icon })
        assertEquals(listOf("Notes helper", "Ember AI", "Claude Sonnet 5", "GPT-5", "Composer 1", "Qwen 3 8B"),
            kinds.flatMap { k -> k.agents.map { it.name } })
        // An agent's key joins the server's base address and the agent id with '|', e.g.
        // base|chatgpt/gpt-5 for GPT.
        assertEquals("${AiServer.base}|chatgpt/gpt-5", kinds[3].agents[0].key)
    }

    @Test fun noComputerAndFailingComputersAreSaidPlainly() {
        // With no computer linked, load reports only the advice to link one.
        PairingProvider.pcs.clear()
        assertTrue(Agents.load(ctx).second.startsWith("Link a computer in Ember first"))
        Ember.link()
        // Laptop is added with a wrong key. Its failure becomes the problem, while Desk's six
        // kinds still load, each name ending in ' · Desk'.
        PairingProvider.pcs += listOf("Laptop", AiServer.base, "wrong-key", "", "Laptop", "")
        val (kinds, problem) = Agents.load(ctx)
        assertEquals("Laptop: Ember isn't allowed in: link it again in Ember.", problem)
        assertEquals(6, kinds.size)
        assertTrue(kinds.all { it.name.endsWith(" · Desk") })
        AiServer.failWith = 500
        // A failing server is reported under its computer's name. The problem text can run to
        // several lines, so only the first is compared.
        assertEquals("Desk: Desk ran into a problem. Try again.", Agents.load(ctx).second.lines().first())
    }

    @Test fun saysAndRaisesTheServersMessage() {
        val agent = Agents.load(ctx).first.first { it.name == "GPT" }.agents[0]
        AiServer.queued += "Hello there"
        // say takes a system prompt, the new text and earlier turns as role/text pairs, and
        // returns the reply the stub had queued.
        assertEquals("Hello there", Agents.say(agent, "Be brief.", "Hi", listOf("assistant" to "Earlier")))
        val msgs = AiServer.asked.last().getJSONArray("messages")
        // The request orders its messages as system prompt, then history, then the new user turn.
        assertEquals(listOf("system", "assistant", "user"), (0 until msgs.length()).map { msgs.getJSONObject(it).getString("role") })
        AiServer.failWith = 503
        // A non-2xx answer surfaces as HttpProblem, carrying the status code and the server's own
        // message.
        val e = runCatching { Agents.say(agent, "Be brief.", "Hi") }.exceptionOrNull() as HttpProblem
        assertEquals(503, e.code)
        assertEquals("The server is not feeling well.", e.message)
    }

    @Test fun sheetPicksByKindAndYou() {
        val kinds = Agents.load(ctx).first
        var picked: Agent? = null
        var you = false
        // The sheet lists kinds under upper-case headings. Tapping CLAUDE shows its agents, and
        // picking an agent or You fires the matching callback.
        rule.runOnUiThread { rule.activity.setContent { AgentSheet(kinds, "", null, { picked = it }, {}, onYou = { you = true }) } }
        rule.onNodeWithText("CLAUDE").performClick()
        rule.onNodeWithText("Claude Sonnet 5").performClick()
        assertEquals("claude/claude-sonnet", picked?.id)
        rule.onNodeWithText("You").performClick()
        assertTrue(you)
    }

    @Test fun cursorFamiliesSplitModelAndSpeed() {
        // cursorFamily splits a model from its speed. A trailing ' - (Thinking)' becomes Thinking,
        // and '(default)' becomes Standard.
        assertEquals("GPT-5" to "High Fast", cursorFamily("GPT-5 High Fast"))
        assertEquals("Claude 4 Sonnet" to "Thinking", cursorFamily("Claude 4 Sonnet - (Thinking)"))
        assertEquals("Composer 1" to "Standard", cursorFamily("Composer 1 (default)"))
    }
}
