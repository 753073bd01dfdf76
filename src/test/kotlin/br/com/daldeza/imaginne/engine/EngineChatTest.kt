/*
 * Runs a real ChatController against the executable at stubs/engine/imaginne, launched as a
 * process with "serve" in a temporary workspace. The fake IdeHost records disk refreshes and
 * answers everything else with fixed values. UiSink collects every posted UI message. Tests send
 * UI messages as JSON text, then poll the collected posts until the expected type appears. The
 * flows covered are a streamed reply, an approved write, a denied write and an engine question.
 */
package br.com.daldeza.imaginne.engine

import br.com.daldeza.imaginne.core.binary.BinaryResolver
import br.com.daldeza.imaginne.core.chat.ChatController
import br.com.daldeza.imaginne.core.chat.IdeHost
import br.com.daldeza.imaginne.core.chat.LaunchPlan
import br.com.daldeza.imaginne.core.chat.UiSink
import br.com.daldeza.imaginne.core.context.EditorSnapshot
import br.com.daldeza.imaginne.core.protocol.EngineLauncher
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList

/** The engine stand-in in stubs/engine, resolved, launched and driven as ImaginneProjectService joins it. */
class EngineChatTest {
    /**
     * The workspace root for the host and the engine process's working directory.
     */
    @TempDir
    lateinit var ws: File
    /**
     * Copy-on-write lets await and reply iterate while the sink keeps appending from the
     * controller's side.
     */
    private val posted = CopyOnWriteArrayList<Map<String, Any?>>()
    private val refreshed = CopyOnWriteArrayList<String>()
    /**
     * Kept so that close can shut the controller down after each test.
     */
    private var chat: ChatController? = null

    private fun start(snapshot: EditorSnapshot = EditorSnapshot(ws.path, null)): ChatController {
        val env = System.getenv()
        val host = object : IdeHost {
            override fun snapshot() = snapshot
            // No document counts as open or unsaved here, and save and discard report success at
            // once.
            override fun documentState(path: String) = null
            override fun unsavedDocuments() = emptyList<String>()
            override fun saveDocument(path: String) = CompletableFuture.completedFuture(true)
            override fun discardDocument(path: String) = CompletableFuture.completedFuture(true)
            override fun openDiff(title: String, path: String, original: String, proposed: String, isNewFile: Boolean) {}
            override fun openSettings() {}
            override fun openExternal(url: String) {}
            override fun copyToClipboard(text: String) {}
            override fun theme() = mapOf<String, Any?>("type" to "theme")
            override fun refreshFromDisk(paths: Collection<String>, wholeWorkspace: Boolean) { refreshed += paths }
            override fun workspaceRoot() = ws.path
            override fun uiLanguage() = "pt-BR"
        }
        // The plan points the configured-path setting at the bundled executable. If resolution
        // fails, the controller gets Unavailable with the resolver's reason; otherwise it gets a
        // launcher for that binary.
        val plan = {
            val res = BinaryResolver.resolve(BinaryResolver.SystemDeps(File("stubs/engine/imaginne").absolutePath, env))
            val bin = res.chosen
            if (!res.ok || bin == null) LaunchPlan.Unavailable(res.reason)
            else LaunchPlan.Ready(EngineLauncher {
                // Runs the resolved real path with "serve" in the workspace, passing on the test's
                // environment.
                ProcessBuilder(bin.realPath, "serve").directory(ws).apply { environment().putAll(env) }.start()
            })
        }
        return ChatController(host, UiSink { posted += it }, plan).also {
            chat = it
            // ui.ready goes in right away, as a freshly opened panel would send it.
            it.onUiMessage("""{"type":"ui.ready"}""")
        }
    }

    /**
     * Values are spliced into the JSON without escaping, so they must not contain quotes or
     * backslashes.
     */
    private fun ChatController.send(type: String, vararg kv: Pair<String, String>) =
        onUiMessage("{\"type\":\"$type\"" + kv.joinToString("") { ",\"${it.first}\":\"${it.second}\"" } + "}")

    /**
     * Polls every 20 ms for up to 20 seconds. It returns the first matching post, even one that
     * arrived earlier, and otherwise fails with the types and messages seen so far.
     */
    private fun await(type: String, test: (Map<String, Any?>) -> Boolean = { true }): Map<String, Any?> {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            posted.firstOrNull { it["type"] == type && test(it) }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("sem $type; recebido: ${posted.map { it["type"] to it["message"] }}")
    }

    /**
     * Joins the text of every delta in posting order, giving the full streamed reply.
     */
    private fun reply() = posted.filter { it["type"] == "assistant.delta" }.joinToString("") { it["text"] as String }

    @AfterEach
    fun close() {
        chat?.close()
    }

    @Test
    fun `a resposta do motor chega em partes a UI e fala da selecao enviada`() {
        val file = File(ws, "A.kt").path
        val c = start(EditorSnapshot(ws.path, file, "kotlin", "val x = 1", 3, 4))
        c.send("prompt.send", "text" to "explique")
        await("assistant.done")
        // More than one delta proves the reply was streamed in parts, not sent whole.
        assertTrue(posted.count { it["type"] == "assistant.delta" } > 1)
        assertTrue(reply().contains("A.kt, seleção das linhas 3–4 com 9 caracteres"), reply())
        await("turn.summary")
    }

    @Test
    fun `escrita aprovada grava o arquivo e recarrega o caminho`() {
        val c = start()
        // The prompt wording makes the engine propose writing a new file.
        c.send("prompt.send", "text" to "escreva novo/x.txt: olá mundo")
        val req = await("approval.request")
        // The approval request carries a diff and marks the file as new.
        assertEquals(true, req["hasDiff"])
        assertEquals(true, req["isNewFile"])
        c.send("approval.respond", "requestId" to req["requestId"] as String, "decision" to "allow")
        await("approval.closed") { it["reason"] == "allowed" }
        // After approval, a tool message with status success is expected before the turn ends.
        await("tool") { it["status"] == "success" }
        await("assistant.done")
        val target = File(ws, "novo/x.txt")
        assertEquals("olá mundo", target.readText())
        // The refresh is reported with the canonical path of the written file.
        assertTrue(target.canonicalPath in refreshed, refreshed.toString())
    }

    @Test
    fun `escrita negada nao toca no arquivo`() {
        // The file already exists, so the request must not mark it as new.
        val target = File(ws, "a.txt").apply { writeText("antigo") }
        val c = start()
        c.send("prompt.send", "text" to "escreva a.txt: novo")
        val req = await("approval.request")
        assertEquals(false, req["isNewFile"])
        c.send("approval.respond", "requestId" to req["requestId"] as String, "decision" to "deny")
        await("approval.closed") { it["reason"] == "denied" }
        await("assistant.done")
        assertEquals("antigo", target.readText())
        // After a denial, no tool message is posted and the file keeps its old text.
        assertTrue(posted.none { it["type"] == "tool" })
        assertTrue(reply().contains("negada"), reply())
    }

    @Test
    fun `pergunta do motor mostra as opcoes e a resposta escolhida volta a ele`() {
        val c = start()
        // The prompt wording makes the engine ask a question, with the options split by slashes.
        c.send("prompt.send", "text" to "pergunte: Qual cor? / azul / verde")
        val req = await("approval.request")
        assertEquals("Qual cor?", req["question"])
        @Suppress("UNCHECKED_CAST")
        val options = req["options"] as List<Map<String, Any?>>
        assertEquals(listOf("azul", "verde"), options.map { it["label"] })
        // The answer is sent as the id of the second option, and the reply must name its label.
        c.send("approval.respond", "requestId" to req["requestId"] as String, "answer" to options[1]["id"] as String)
        await("approval.closed") { it["reason"] == "answered" }
        await("assistant.done")
        assertTrue(reply().contains("«verde»"), reply())
    }
}
