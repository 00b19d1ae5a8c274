package com.pelnono.games

import android.content.Context
import com.pelnono.suite.HttpProblem
import com.pelnono.suite.LinkedPc
import com.pelnono.suite.linkedPcs
import com.pelnono.suite.plainly
import com.pelnono.suite.tr
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Display name for an agent id: claude ids get their family label (fable/opus/sonnet recognized
 *  anywhere in the last path part), chatgpt/openai/codex ids are rebuilt from their split parts,
 *  and other ids keep the given name. */
fun shownName(id: String, name: String): String {
    val tail = id.substringAfterLast('/')
    return when {
        id.startsWith("claude-cli/") || id.startsWith("claude/") -> {
            val variant = when {
                tail.lowercase().contains("fable") -> "Fable 5.1"
                tail.lowercase().contains("opus") -> "Opus 5.5"
                tail.lowercase().contains("sonnet") -> "Sonnet 5"
                tail.lowercase().contains("haiku") -> "Haiku"
                tail.isNotEmpty() -> tail.replaceFirstChar { it.uppercase() }
                else -> ""
            }
            "Claude $variant"
        }
        id.startsWith("chatgpt/") || id.startsWith("openai/") || id.startsWith("codex-cli/") -> {
            val parts = tail.split('-')
            if (parts.size >= 2 && parts[0].equals("gpt", true))
                "GPT-" + parts[1] +
                    parts.drop(2).joinToString("") { " " + it.replaceFirstChar { c -> c.uppercase() } }
            else name
        }
        id.startsWith("cursor/") || id.startsWith("gemini-cli/") -> name
        else -> ollamaName(tail)
    }
}

private fun ollamaName(raw: String): String {
    val model = raw.substringBefore(':')
    val tag = raw.substringAfter(':', "")
    val brands = mapOf(
        "qwen" to "Qwen", "llama" to "Llama", "deepseek" to "DeepSeek", "gemma" to "Gemma",
        "mistral" to "Mistral", "mixtral" to "Mixtral", "phi" to "Phi", "gpt" to "GPT", "codellama" to "Code Llama",
        "llava" to "LLaVA", "granite" to "Granite", "nomic" to "Nomic",
        "smollm" to "SmolLM", "olmo" to "OLMo", "starcoder" to "StarCoder",
        "kimi" to "Kimi", "glm" to "GLM",
    )
    val pieces = model.split('-').filter { it.isNotEmpty() }.flatMapIndexed { i, p ->
        val glued = Regex("^([a-z]+)(\\d+(?:\\.\\d+)*)?([a-z]*)$").find(p.lowercase())
        if (i == 0 && glued != null) {
            // First word: family name, then the second captured part and the upper-cased third, when present.
            val brand = brands[glued.groupValues[1]] ?: glued.groupValues[1].replaceFirstChar { it.uppercase() }
            listOfNotNull(brand, glued.groupValues[2].ifEmpty { null }, glued.groupValues[3].ifEmpty { null }?.uppercase())
        } else {
            listOf(if (p.length > 3 && p.none { it.isDigit() }) p.replaceFirstChar { c -> c.uppercase() } else p.uppercase())
        }
    }
    val suffix = when {
        tag.isEmpty() || tag == "latest" -> ""
        tag == "cloud" -> " (cloud)"
        tag.matches(Regex("\\d+(\\.\\d+)?[bkm]", RegexOption.IGNORE_CASE)) -> " " + tag.uppercase()
        else -> " $tag"
    }
    return pieces.joinToString(" ") + suffix
}

/**
 * Lists and talks to the AIs served by the computers linked in Ember.
 */
object Agents {

    private fun open(pc: LinkedPc, path: String): HttpURLConnection {
        val conn = (URL("${pc.link.base.trimEnd('/')}$path").openConnection() as HttpURLConnection)
        conn.setRequestProperty("Authorization", "Bearer ${pc.link.key}")
        conn.setRequestProperty("X-Ember-Device", pc.link.device.ifBlank { "ember-games" })
        conn.setRequestProperty("X-Ember-Device-Name", "Ember Games")
        conn.connectTimeout = 20_000
        return conn
    }

    /**
     * The AIs these computers make available, grouped by family.
     * Returns the groups and the problems met, one per line.
     */
    fun load(ctx: Context): Pair<List<Kind>, String> {
        val pcs = linkedPcs(ctx)
        if (pcs.isEmpty()) return emptyList<Kind>() to tr("Link a computer in Ember first: Ember Games uses the computers Ember is linked to.")
        val all = mutableListOf<Agent>()
        val problems = mutableListOf<String>()
        for (pc in pcs) {
            runCatching {
                val conn = open(pc, "/models"); conn.readTimeout = 30_000
                if (conn.responseCode !in 200..299) throw HttpProblem(conn.responseCode)
                val arr = JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).optJSONArray("data") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    val m = arr.optJSONObject(i) ?: continue
                    val id = m.optString("id").takeIf { it.isNotBlank() } ?: continue
                    // These models are left out.
                    if (id.startsWith("claude-desktop") || id.contains("image", ignoreCase = true) || id.startsWith("comfy")) continue
                    val base = m.optString("name").ifBlank { id.substringAfter('/') }
                    all += when {
                        id.substringAfterLast('/').lowercase() == "modai" -> Agent(
                            pc, id, "Ember AI",
                            tr("An experimental AI by Ember."), own = true
                        )
                        m.optString("owned_by") == "private" -> Agent(pc, id, base, own = true)
                        else -> Agent(pc, id, shownName(id, base))
                    }
                }
            }.onFailure { problems += "${pc.name}: ${plainly(it, pc.name)}" }
        }
        val many = pcs.size > 1
        val kinds = all.groupBy { a ->
            when {
                a.id.startsWith("claude-cli/") || a.id.startsWith("claude/") -> "Claude"
                a.id.startsWith("chatgpt/") || a.id.startsWith("openai/") || a.id.startsWith("codex-cli/") -> "GPT"
                a.id.startsWith("cursor/") -> "Cursor"
                !a.id.startsWith("gemini-cli/") && !a.own -> "Ollama"
                else -> a.name
            } + if (many) " · ${a.pc.name}" else ""
        }.map { (name, agents) ->
            val isOllama = agents.first().let { at -> !at.id.startsWith("gemini-cli/") && !at.own }
            Kind(name, when {
                name.startsWith("Claude") -> R.drawable.ic_claude
                name.startsWith("GPT") -> R.drawable.ic_gpt
                name.startsWith("Cursor") -> R.drawable.ic_cursor
                isOllama -> R.drawable.ic_llama
                else -> R.drawable.ic_robot
            }, agents)
        }.sortedBy { k ->
            // Families in the order of this list.
            listOf("Claude", "GPT", "Cursor", "Ollama").indexOfFirst { k.name.startsWith(it) }
        }
        return kinds to problems.joinToString("\n")
    }

    /** One non-streamed chat completion: the system prompt, the earlier turns,
     *  then the user's message. Returns the reply's text. */
    fun say(agent: Agent, system: String, user: String, history: List<Pair<String, String>> = emptyList()): String {
        val messages = JSONArray().put(JSONObject().put("role", "system").put("content", system))
        history.forEach { (role, content) ->
            messages.put(JSONObject().put("role", role).put("content", content))
        }
        messages.put(JSONObject().put("role", "user").put("content", user))
        val req = JSONObject()
            .put("model", agent.id)
            .put("stream", false)
            .put("messages", messages)
        val conn = open(agent.pc, "/chat/completions")
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.readTimeout = 300_000
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(req.toString().toByteArray()) }
        if (conn.responseCode !in 200..299) {
            val err = conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            throw HttpProblem(conn.responseCode, runCatching { JSONObject(err).getJSONObject("error").getString("message") }.getOrNull())
        }
        return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            .optJSONArray("choices")?.optJSONObject(0)
            ?.optJSONObject("message")?.optString("content").orEmpty()
    }

    data class Played(val move: Move, val why: String, /** Illegal tries before a legal one (0 = first try). */ val wrong: Int)

    /**
     * Asks the agent for a move, given the FEN, the game's history and the
     * legal moves. An answer without a legal move is asked again with a note,
     * up to [tries] times; after that an Exception is thrown.
     */
    fun move(agent: Agent, pos: Position, history: List<String>, tries: Int = 3): Played {
        val legal = pos.legal()
        var note = ""
        repeat(tries) { attempt ->
            val side = if (pos.whiteToMove) "White" else "Black"
            val ask = buildString {
                append("We are playing chess. You are ").append(side).appendLine(".")
                append("Position (FEN): ").append(pos.fen())
                append("\nMoves so far: ").appendLine(history.ifEmpty { listOf("none") }.joinToString(" "))
                append("Your legal moves: ").appendLine(legal.joinToString(" ") { pos.san(it) })
                append(note)
                append("Reply on one line: your move in the same notation as the list, then a dash and why in a few words (for example: Nf6 - develops and attacks e4).")
            }
            val said = say(agent, "You are a strong chess player. Answer with one legal move and a short reason, on one line.", ask)
            // The first word that parses as a legal move is the move;
            // the rest of its line is the reason.
            for (token in said.split(Regex("\\s+"))) {
                val m = pos.parse(token) ?: continue
                val why = said.substringAfter(token).lineSequence().firstOrNull().orEmpty()
                    .trim().trimStart('-', '–', '—', ':').trim().take(90)
                return Played(m, why, attempt)
            }
            note = "Your last answer (\"${said.take(80)}\") was not one of your legal moves. "
        }
        throw Exception(String.format(tr("%s didn't give a legal move after %d tries."), agent.name, tries))
    }
}
