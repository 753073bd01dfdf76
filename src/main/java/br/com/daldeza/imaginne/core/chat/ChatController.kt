/*
 * Runs a chat panel that connects a local engine process, reached through a request/event client,
 * with the IDE host. UI messages, engine events and client connection callbacks are all routed
 * through exec onto one single-threaded executor, and only that thread changes the controller's
 * fields. Startup runs in a fixed order: startEngine builds the client from the launch plan, the
 * client's onConnected callback starts the handshake (a health check and feature negotiation), and
 * the handshake opens a session. Prompts, model changes, remote control and approvals reach the
 * engine only after a session exists. Write approvals are kept by request id and checked against
 * the editor's documents when they arrive and again when allowed. Each state message is also
 * cached so a page that loads late can be sent the current state again.
 */
package br.com.daldeza.imaginne.core.chat

import br.com.daldeza.imaginne.core.context.BuiltContext
import br.com.daldeza.imaginne.core.context.ContextBuilder
import br.com.daldeza.imaginne.core.context.EditorSnapshot
import br.com.daldeza.imaginne.core.json.Json
import br.com.daldeza.imaginne.core.json.bool
import br.com.daldeza.imaginne.core.json.int_
import br.com.daldeza.imaginne.core.json.long_
import br.com.daldeza.imaginne.core.json.obj
import br.com.daldeza.imaginne.core.json.str
import br.com.daldeza.imaginne.core.json.strOrNull
import br.com.daldeza.imaginne.core.protocol.ControlRequest
import br.com.daldeza.imaginne.core.protocol.HealthInfo
import br.com.daldeza.imaginne.core.protocol.Negotiation
import br.com.daldeza.imaginne.core.protocol.NotConnectedException
import br.com.daldeza.imaginne.core.protocol.ProtocolException
import br.com.daldeza.imaginne.core.protocol.RequestTimeoutException
import br.com.daldeza.imaginne.core.protocol.ServeClient
import br.com.daldeza.imaginne.core.protocol.ServeEvent
import br.com.daldeza.imaginne.core.protocol.WriteTools
import br.com.daldeza.imaginne.core.sync.EditorConflict
import br.com.daldeza.imaginne.core.sync.EditorConflict.Kind
import br.com.daldeza.imaginne.core.sync.EditorConflict.Verdict
import br.com.daldeza.imaginne.core.sync.EditorConflict.WriteBase
import java.io.File
import java.net.URI
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

/**
 * Orquestrador da conversa: fala com o motor por [ServeClient], com o editor por
 * [IdeHost] e com a página do chat por [UiSink].
 *
 * **Threading.** Toda mutação de estado roda numa thread só (o executor abaixo):
 * os eventos do motor e as mensagens da tela são enfileirados ali.
 */
class ChatController(
    private val ide: IdeHost,
    private val ui: UiSink,
    private val planProvider: () -> LaunchPlan,
    private val options: ControllerOptions = ControllerOptions(),
    private val log: (String) -> Unit = {},
) : AutoCloseable {

    // Connection lifecycle. UI actions start the engine automatically only from IDLE. STARTING
    // covers both launching and reconnecting. FAILED waits for an explicit restart. CLOSED is
    // terminal: handleEvent, onHealth, onSessionStarted, restartEngine and startEngine all return
    // early on it.
    private enum class Phase { IDLE, STARTING, READY, FAILED, CLOSED }

    // A single daemon thread runs every queued task in submission order. Because of this, the
    // fields below need no locks, as long as every read and write goes through exec.
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "imaginne-chat").apply { isDaemon = true }
    }

    // --- estado (só tocado na thread do executor) ---
    private var phase = Phase.IDLE

    // Volatile because close() reads and closes the client on the caller's thread, outside the
    // executor.
    @Volatile
    private var client: ServeClient? = null

    // Set by close() on the caller's thread and read by startEngine right after c.start(), so a
    // process launched while close() was running gets shut down.
    @Volatile
    private var closing = false
    // Filled by negotiation in onHealth. While it is null, setModel returns with no message and
    // setRc answers that a session must be opened first.
    private var features: Negotiation.Features? = null
    // Kept mainly for its version string, which status() uses as the default version field.
    private var health: HealthInfo? = null
    // Non-null only after a successful session.start. It is cleared on disconnect, restart and
    // session_not_found. handleEvent drops events that carry a non-empty session id different from
    // this one.
    private var sessionId: String? = null
    // Kept across restarts and disconnects so the next session.start can ask to resume it. It is
    // cleared only when a resume attempt fails for a reason other than login_required.
    private var conversationId: String? = null
    // Active model as last reported by the engine. postModels puts it at the front of the list
    // when the list lacks it.
    private var model: String = ""
    // Taken from the IDE root in startEngine and possibly replaced by the workspace the engine
    // reports. While it is empty, relativeText and absolute leave paths unchanged.
    private var workspace: String = ""
    // Set when a local or remote turn starts. It is cleared by assistant.done, the error event, a
    // failed send, a session start, a disconnect and a restart. It only blocks new local prompts.
    private var busy = false                       // um turno por vez
    // Holds only the latest text: a second prompt typed before startup overwrites the first.
    // onSessionStarted sends it through onPrompt.
    private var queuedPrompt: String? = null       // digitou antes de o engine subir
    // Used by the next prompt instead of a fresh editor snapshot. It is cleared after that use or
    // by context.clear.
    private var pendingContext: BuiltContext? = null
    private var sawToolDone = false
    // Insertion order is kept, so onUiReady re-sends the pending requests in the order they
    // arrived.
    private val approvals = LinkedHashMap<String, PendingApproval>()
    // Absolute paths of approved writes that wait for a reload from disk. The set removes
    // duplicates when the same file is approved twice, and flushWrites empties it.
    private val writtenPaths = LinkedHashSet<String>()
    /** Última mensagem de status — reemitida quando a tela avisa que carregou. */
    private var lastStatus: Map<String, Any?> = msg("status", "state" to "starting", "message" to "")
    // Session message from the last successful session start, replayed on ui.ready. Disconnects
    // and restarts do not clear it.
    private var lastSession: Map<String, Any?>? = null
    // Last models message, replayed on ui.ready. It is replaced on every postModels call.
    private var lastModels: Map<String, Any?>? = null
    // Remote-control state copied into each rc.state message. Later code may add a "busy" key.
    // rcMessage overwrites "link" with rcLink, so the "link" entry stored here never reaches the
    // page.
    private var rc: MutableMap<String, Any?> = linkedMapOf(
        "available" to false, "enabled" to false, "state" to "",
        "controlled" to false, "link" to "", "message" to "",
    )
    // Holds only a link that passed isSafeRemoteLink. openLink compares requested URLs against it.
    private var rcLink: String = ""
    // Recomputed on each session start from features.setModel and allow_user_model_select. It is
    // switched off when setModel fails with a policy_context error.
    private var allowModelSelect = true
    /** Lista do motor (`models.list`) quando veio. `null` = o motor não a deu: a UI
     *  cai na lista da sessão ou no padrão das opções. Nunca é mesclada com elas. */
    private var engineModels: List<Pair<String, String>>? = null

    // --- tela ---

    /** Mensagem vinda da página do chat (JSON cru). JSON ilegível é registrado em
     *  log, nunca propagado. */
    fun onUiMessage(raw: String) {
        // Parsing also runs on the executor, so a malformed message is logged in order with other
        // work and never reaches handleUi.
        exec {
            val m = try {
                Json.parseObject(raw)
            } catch (e: Exception) {
                // Only the length is logged, never the raw content.
                log("[chat] mensagem da tela ilegível (${raw.length} caracteres)")
                return@exec
            }
            handleUi(m)
        }
    }

    /** "Perguntar sobre este trecho": anexa o contexto e pré-preenche o composer. */
    fun askAboutSelection(snapshot: EditorSnapshot) {
        // The context is built on the executor. It replaces any earlier pending selection.
        exec {
            val ctx = ContextBuilder.build(snapshot)
            pendingContext = ctx
            // An empty context label shows the generic active-file label instead of a selection
            // label.
            val label = if (ctx.label.isNotEmpty()) "Seleção: ${ctx.label}" else "Arquivo ativo"
            ui.post(msg("context.pending", "label" to label))
            ui.post(msg("composer.prefill", "text" to "Sobre o trecho selecionado: ", "focus" to true))
            // Asking about a selection is enough to start an idle engine. Other phases are left as
            // they are.
            if (phase == Phase.IDLE) startEngine()
        }
    }

    /** Cancela o turno em curso. */
    fun cancelTurn() = exec { cancel() }

    /** Liga/desliga o controle remoto via `live_control.*`. */
    fun toggleRemoteControl() = exec { setRc((rc["enabled"] as? Boolean) != true) }

    /** O tema da IDE mudou: atualiza a página. */
    fun themeChanged() = exec { ui.post(ide.theme()) }

    /** Espera as tarefas já enfileiradas terminarem. */
    fun awaitIdle(timeoutMs: Long = 5_000) {
        // Tasks run in order on one thread, so when this empty task completes, everything queued
        // before it has run. get throws TimeoutException past timeoutMs, and submit throws
        // RejectedExecutionException once the executor is shut down.
        executor.submit { }.get(timeoutMs, TimeUnit.MILLISECONDS)
    }

    override fun close() {
        // Set first, so a startEngine call that is inside c.start() on the executor sees it
        // afterwards and closes the new client.
        closing = true
        // Fecha o cliente já, fora do executor, sem esperar a fila; o executor
        // depois marca CLOSED e solta o cliente.
        client?.close()
        // execute throws RejectedExecutionException after shutdown. The exception is swallowed, so
        // close() can be called more than once.
        try {
            executor.execute {
                // Tasks queued before this one still run under the old phase. Later engine
                // callbacks are stopped by the CLOSED checks.
                phase = Phase.CLOSED
                client?.close()
                client = null
            }
        } catch (_: RejectedExecutionException) {
        }
        // shutdown lets queued tasks finish but rejects new ones. exec then drops those new tasks
        // without a message.
        executor.shutdown()
    }

    // === mensagens da tela ===

    private fun handleUi(m: Map<String, Any?>) {
        // Dispatches on "type". A blank prompt text, a blank model or an empty request id is
        // ignored without any reply.
        when (str(m, "type")) {
            "ui.ready" -> onUiReady()
            "prompt.send" -> str(m, "text").takeIf { it.isNotBlank() }?.let(::onPrompt)
            "turn.cancel" -> cancel()
            "model.set" -> str(m, "model").takeIf { it.isNotBlank() }?.let(::setModel)
            "approval.respond" -> {
                val id = str(m, "requestId")
                // This return leaves handleUi entirely, so the page gets no approval.closed for an
                // empty id.
                if (id.isEmpty()) return
                // A non-null answer wins over any decision. Any decision other than "allow",
                // including a missing one, counts as a deny. The deny is flagged as an editor
                // conflict only when reason is exactly editor_conflict.
                val answer = strOrNull(m, "answer")
                if (answer != null) respondAnswer(id, answer)
                else if (str(m, "decision") == "allow") respondAllow(id)
                else respondDeny(id, editorConflict = str(m, "reason") == "editor_conflict")
            }
            "approval.resolveConflict" -> str(m, "requestId").takeIf { it.isNotEmpty() }?.let {
                // Only action "discard" discards. Any other value saves.
                resolveConflict(it, discard = str(m, "action") == "discard")
            }
            "diff.open" -> str(m, "requestId").takeIf { it.isNotEmpty() }?.let(::openDiff)
            "rc.set" -> setRc(bool(m, "enable"))
            "link.open" -> openLink(str(m, "url"))
            "clipboard.copy" -> ide.copyToClipboard(str(m, "text"))
            "context.clear" -> {
                // Without a pending context, the next prompt falls back to a fresh editor
                // snapshot.
                pendingContext = null
                ui.post(msg("context.pending", "label" to ""))
            }
            "engine.restart" -> restartEngine()
            "settings.open" -> ide.openSettings()
            else -> log("[chat] mensagem da tela desconhecida: ${str(m, "type").take(60)}")
        }
    }

    private fun onUiReady() {
        // The theme goes first, then the cached status, session, models, remote state, pending
        // context and approvals, in that order.
        ui.post(ide.theme())
        // A página pode carregar DEPOIS de o estado mudar: reemite o último estado
        // conhecido.
        ui.post(lastStatus)
        // Null until a session has started, so a page that loads early sees only the status.
        lastSession?.let { ui.post(it) }
        lastModels?.let { ui.post(it) }
        ui.post(rcMessage())
        pendingContext?.let {
            val label = if (it.label.isNotEmpty()) "Seleção: ${it.label}" else "Arquivo ativo"
            ui.post(msg("context.pending", "label" to label))
        }
        // Aprovações ainda pendentes: recria os pedidos na página.
        for (pa in approvals.values) ui.post(approvalRequestMessage(pa))
        // A page load starts an idle engine. FAILED waits for the restart action instead.
        if (phase == Phase.IDLE) startEngine()
    }

    private fun onPrompt(text: String) {
        // client and sessionId are captured once, so the callback below can tell whether the
        // client was replaced in the meantime.
        val c = client
        val sid = sessionId
        // A send needs READY, a live client and a session id all at once. Any gap routes the
        // prompt to the queue or to an error.
        if (phase != Phase.READY || c == null || sid == null) {
            // Engine não pronto: o estado já explica (banner); se estava ocioso,
            // uma tentativa de envio é motivo para tentar subir.
            if (phase == Phase.STARTING || phase == Phase.IDLE) {
                // Overwrites any prompt queued earlier.
                queuedPrompt = text
                ui.post(msg("notice", "level" to "info",
                    "text" to "Envio assim que o Imaginne terminar de iniciar."))
                if (phase == Phase.IDLE) startEngine()
            } else {
                // FAILED and CLOSED get an error that ends the turn. Nothing is queued.
                ui.post(msg("error",
                    "message" to "O Imaginne não está pronto — veja o aviso no topo.",
                    "endTurn" to true))
            }
            return
        }
        if (busy) {
            // endTurn is false here, unlike the other send errors, because a turn is still
            // running.
            ui.post(msg("error",
                "message" to "Espere o turno atual terminar (ou cancele) antes de mandar outra mensagem.",
                "code" to "busy", "endTurn" to false))
            return
        }
        // The pending context takes priority. Without one, a fresh editor snapshot is used. If the
        // snapshot throws, a context is built from the workspace alone with a null second
        // argument.
        val ctx = pendingContext ?: try {
            ContextBuilder.build(ide.snapshot())
        } catch (e: Exception) {
            log("[chat] contexto do editor indisponível: ${e.message}")
            ContextBuilder.build(EditorSnapshot(workspace, null))
        }
        // A pending context is used once and the page's label is cleared.
        if (pendingContext != null) {
            pendingContext = null
            ui.post(msg("context.pending", "label" to ""))
        }
        // Set before the request. Only the events, or the failure path below, clear it.
        busy = true
        sawToolDone = false
        ui.post(msg("turn.started", "origin" to "local"))
        // The context extras are appended to the user's text. messageContext goes as a separate
        // field.
        val params = linkedMapOf<String, Any?>(
            "session_id" to sid,
            "message" to text + ctx.extras,
            "context" to ctx.messageContext,
        )
        // A successful reply is ignored because the turn's progress arrives as events. Only a
        // failure is handled, back on the executor.
        c.request("session.send", params) { _, e ->
            if (e != null) exec {
                // Compares against the captured client, so a reply that lands after a restart
                // cannot change the new connection's state.
                if (c != client) return@exec   // resposta de um cliente antigo
                busy = false
                val err = unwrap(e)
                val pe = err as? ProtocolException
                // pe is null for non-protocol errors, so those reach the else branch with an empty
                // code.
                when (pe?.code) {
                    "policy_context_expired", "policy_context_missing",
                    "policy_context_invalid" ->
                        ui.post(msg("error", "message" to
                            "Este Imaginne ainda exige a política vinda do host — atualize o Imaginne.",
                            "code" to pe?.code, "endTurn" to true))
                    "login_required" -> {
                        ui.post(msg("error", "message" to
                            "Entre no Imaginne: rode `imaginne login` num terminal.",
                            "code" to pe?.code, "endTurn" to true))
                        // FAILED makes later prompts show the not-ready error until the user
                        // restarts. The session is not closed here.
                        phase = Phase.FAILED
                        status("login_required",
                            "Rode `imaginne login` num terminal e clique em «Tentar de novo».",
                            actions = listOf("restart"))
                    }
                    "session_busy" -> ui.post(msg("error", "message" to
                        "A sessão está em uso pelo WebChat (/rc) — espere o turno de lá terminar.",
                        "code" to pe?.code, "endTurn" to true))
                    "session_not_found" -> {
                        // A sessão sumiu: abre outra; o usuário reenvia a mensagem.
                        ui.post(msg("error", "message" to
                            "A sessão do Imaginne expirou; abrindo outra. Mande a mensagem de novo.",
                            "code" to pe?.code, "endTurn" to true))
                        // With sessionId null and phase STARTING, prompts typed while the new
                        // session opens are queued instead of rejected.
                        sessionId = null
                        phase = Phase.STARTING
                        // conversationId is passed, so the new session may resume the same
                        // conversation when the engine supports resume.
                        startSession(c, conversationId)
                    }
                    else ->
                        ui.post(msg("error", "message" to
                            "Não foi possível enviar: ${describe(err)}",
                            "code" to (pe?.code ?: ""), "endTurn" to true))
                }
            }
        }
    }

    private fun cancel() {
        // Without a client or a session id the cancel does nothing. A successful cancel is shown
        // through events, so only a failure gets a notice.
        val c = client ?: return
        val sid = sessionId ?: return
        c.request("session.cancel", mapOf("session_id" to sid)) { _, e ->
            if (e != null) exec {
                ui.post(msg("notice", "level" to "warn",
                    "text" to "Não foi possível cancelar: ${describe(unwrap(e))}"))
            }
        }
    }

    // === modelo ===

    private fun setModel(newModel: String) {
        // A model change needs a client, a session id and negotiated features. Otherwise it
        // returns without posting anything.
        val c = client ?: return
        val sid = sessionId ?: return
        val f = features ?: return
        if (!f.setModel) {
            ui.post(msg("error", "message" to
                "Este Imaginne não troca de modelo pela IDE — atualize o Imaginne.",
                "code" to "set_model_unavailable"))
            // Sends the list again with the unchanged active model.
            postModels()
            return
        }
        c.request("session.setModel", mapOf("session_id" to sid, "model" to newModel)) { r, e ->
            exec {
                if (c != client) return@exec
                if (e == null) {
                    // Takes the reply's "model". An empty or missing reply falls back to the
                    // requested one. Example: a request for "b" answered with "a" sets the model
                    // to "a" and posts the warning.
                    model = r?.let { str(it, "model") }?.ifEmpty { newModel } ?: newModel
                    postModels()
                    // O motor ecoa o modelo que de fato ficou; se diverge do pedido,
                    // o usuário é avisado.
                    if (model == newModel)
                        ui.post(msg("notice", "level" to "info",
                            "text" to "Modelo: $model (vale a partir do próximo turno)."))
                    else
                        ui.post(msg("notice", "level" to "warn",
                            "text" to "O Imaginne não aplicou o modelo $newModel: a sessão " +
                                "continua em $model."))
                    return@exec
                }
                // unwrap strips CompletionException and ExecutionException wrappers, so the
                // protocol code is visible.
                val pe = unwrap(e) as? ProtocolException
                val text = when (pe?.code) {
                    "policy_context_expired", "policy_context_missing", "policy_context_invalid" -> {
                        // Sem a política vinda do host este Imaginne não troca o
                        // modelo: desliga a escolha e mantém o modelo atual.
                        allowModelSelect = false
                        "Este Imaginne ainda não troca de modelo pela IDE com a política " +
                            "local — o modelo segue $model."
                    }
                    "model_not_allowed" ->
                        "A política da sua organização não permite o modelo $newModel."
                    "model_selection_pinned" ->
                        "A sua organização fixou o modelo; a escolha está desligada."
                    else -> "Não foi possível trocar de modelo: ${describe(unwrap(e))}"
                }
                // Sending the list after the error lets the page show the model that is still
                // active.
                ui.post(msg("error", "message" to text, "code" to (pe?.code ?: "")))
                postModels()
            }
        }
    }

    // === aprovação ===

    private fun onControlRequest(data: Map<String, Any?>) {
        // Reached from control_request events.
        val req = ControlRequest.parse(data)
        if (req.requestId.isEmpty()) return   // sem id não há como responder
        // Only file-touching tools may fall back to parsing the summary, and only they get extra
        // destinations or unknownTarget.
        val touches = WriteTools.touchesFile(req.toolName)
        // Sem caminho na prévia, o caminho pode vir em `input`; por último, do resumo.
        val inputPath = req.input?.let { input ->
            SOURCE_KEYS.firstNotNullOfOrNull { str(input, it).takeIf(String::isNotBlank) }
        }
        // Path priority: the preview path, then the first non-blank SOURCE_KEYS entry of input,
        // then the summary for file-touching tools. Example: with no preview or input, summary
        // "Edit src/a.kt" and workspace "/w" resolve to "/w/src/a.kt".
        val candidate = req.preview?.path?.takeIf { it.isNotBlank() }
            ?: inputPath
            ?: if (touches) pathFromSummary(req.summary) else null
        // Relative paths are resolved against the workspace.
        val abs = candidate?.let { absolute(it) }
        // conflict starts as Clean and is then computed with check, which needs the finished
        // object. Extra destinations that equal the main path are dropped, so they are not checked
        // twice.
        val pending = PendingApproval(
            req = req,
            absPath = abs,
            // Destinos extras da escrita: também podem conflitar no editor, e o
            // veredito olha todos.
            extraPaths = if (!touches) emptyList() else (req.input?.let { input ->
                DEST_KEYS
                    .mapNotNull { str(input, it).takeIf(String::isNotBlank)?.let(::absolute) }
            } ?: emptyList()).filterNot { it == abs },
            unknownTarget = touches && abs == null,
            conflict = Verdict.Clean,
        ).also { it.conflict = check(it) }
        // A repeated request id replaces the earlier entry.
        approvals[req.requestId] = pending
        ui.post(approvalRequestMessage(pending))
    }

    /** Pior veredito sobre o arquivo alvo, os destinos conhecidos e — se a escrita
     *  chega sem dizer qual arquivo escreve — qualquer documento não salvo. */
    private fun check(pa: PendingApproval): Verdict {
        // Tools that do not touch files are always Clean. The main path is evaluated with the
        // write base. Extra destinations are evaluated with a null base, so only their editor
        // state counts.
        if (!WriteTools.touchesFile(pa.req.toolName)) return Verdict.Clean
        pa.absPath?.let { abs ->
            val verdict = evaluate(abs, pa.req)
            if (verdict is Verdict.Conflict) return verdict
        }
        // Destinos extras: um conflito em qualquer um barra a aprovação.
        for (extra in pa.extraPaths) {
            // A documentState failure is treated as having no document.
            val doc = try {
                ide.documentState(extra)
            } catch (e: Exception) {
                null
            }
            val v = EditorConflict.evaluate(doc, null)
            if (v is Verdict.Conflict) return v
        }
        if (pa.unknownTarget) {
            // Pior cenário: o motor não nomeou o alvo e há documento não salvo — a
            // escrita pode pegar o arquivo editado. Barrado até o usuário salvar.
            val dirty = try {
                ide.unsavedDocuments()
            } catch (e: Exception) {
                emptyList()
            }
            // The message names at most three of the unsaved files.
            if (dirty.isNotEmpty())
                return Verdict.Conflict(Kind.DIRTY,
                    "O Imaginne não informou qual arquivo vai escrever, e há alterações não " +
                        "salvas no editor (${dirty.take(3).joinToString(", ") { File(it).name }}). " +
                        "Salve antes de permitir — ou negue.")
        }
        // Reached when no path conflicts and either the target is known or nothing is unsaved.
        return Verdict.Clean
    }

    // Builds the page's request card and is reused by onUiReady for replays.
    private fun approvalRequestMessage(pa: PendingApproval): Map<String, Any?> {
        val r = pa.req
        val p = r.preview
        // The path is shown relative to the workspace. An empty workspace passes null to relative.
        val path = pa.absPath?.let { ContextBuilder.relative(it, workspace.ifEmpty { null }) } ?: ""
        return msg("approval.request",
            "requestId" to r.requestId, "subtype" to r.subtype,
            "toolName" to r.toolName,
            "summary" to relativeText(r.summary), "risk" to r.risk,
            "path" to path,
            "hasDiff" to (p != null), "isNewFile" to (p?.isNewFile ?: false),
            "truncated" to (p?.truncated ?: false),
            // Pergunta de múltipla escolha do motor, com as opções.
            "question" to r.question,
            "options" to r.options.map { mapOf("id" to it.id, "label" to it.label) },
            "conflict" to pa.conflict.toUi())
    }

    // The main-path check for check(). Only tools that WriteTools reports as writes get a base
    // from the preview. Other file tools pass a null base.
    private fun evaluate(abs: String, req: ControlRequest): Verdict {
        val doc = try {
            // A failure is logged and treated as no open document.
            ide.documentState(abs)
        } catch (e: Exception) {
            log("[chat] estado do editor indisponível: ${e.message}")
            null
        }
        // A base da escrita é a prévia do próprio pedido.
        val base = if (WriteTools.isWrite(req.toolName)) WriteBase.of(req.preview) else null
        return EditorConflict.evaluate(doc, base)
    }

    private fun respondAllow(requestId: String) {
        // An unknown id tells the page the request has expired.
        val pa = approvals[requestId] ?: return closedExpired(requestId)
        // Reavaliação no clique: o estado do momento é que manda.
        pa.conflict = check(pa)
        (pa.conflict as? Verdict.Conflict)?.let { v ->
            log("[chat] escrita $requestId NÃO aprovada: conflito de editor (${v.kind})")
            ui.post(msg("approval.update", "requestId" to requestId,
                "conflict" to pa.conflict.toUi(), "busy" to false))
            return
        }
        // onOk runs only after the engine accepted the answer. The recorded paths are then
        // reloaded at the next successful write tool.done or at assistant.done.
        sendControlResponse(pa, mapOf("decision" to "allow"), "allowed") {
            if (WriteTools.touchesFile(pa.req.toolName)) {
                pa.absPath?.let(writtenPaths::add)
                writtenPaths.addAll(pa.extraPaths) // destinos recarregam junto
            }
        }
    }

    private fun respondDeny(requestId: String, editorConflict: Boolean) {
        // A missing request and a missing session are both reported to the page as expired.
        val pa = approvals[requestId] ?: return closedExpired(requestId)
        val sid = sessionId ?: return closedExpired(requestId)
        // The third denyParams argument says whether the negotiated features support the
        // editor-conflict reason. A missing features object counts as false.
        val fields: Map<String, Any?> = if (editorConflict)
            // session_id/request_id saem: sendControlResponse já os põe.
            EditorConflict.denyParams(sid, requestId, features?.editorConflictReason ?: false)
                .filterKeys { it != "session_id" && it != "request_id" }
        else mapOf("decision" to "deny")
        sendControlResponse(pa, fields, "denied", onOk = {})
    }

    private fun respondAnswer(requestId: String, answer: String) {
        val pa = approvals[requestId] ?: return closedExpired(requestId)
        // The chosen answer text is echoed back to the page in approval.closed.
        sendControlResponse(pa, mapOf("answer" to answer), "answered", answer = answer, onOk = {})
    }

    private fun sendControlResponse(
        pa: PendingApproval,
        fields: Map<String, Any?>,
        closeReason: String,
        answer: String = "",
        onOk: () -> Unit,
    ) {
        // Without a client or a session the request is closed as expired, and no request is sent.
        val c = client ?: return closedExpired(pa.req.requestId)
        val sid = sessionId ?: return closedExpired(pa.req.requestId)
        val id = pa.req.requestId
        // session_id and request_id are written first, and putAll could overwrite them.
        // respondDeny therefore strips those keys from denyParams.
        val params = linkedMapOf<String, Any?>("session_id" to sid, "request_id" to id)
        params.putAll(fields)
        c.request("control.response", params) { _, e ->
            exec {
                // On success the approval is removed before onOk and the close message, so a later
                // click on it finds nothing.
                if (e == null) {
                    approvals.remove(id)
                    onOk()
                    ui.post(msg("approval.closed", "requestId" to id,
                        "reason" to closeReason, "answer" to answer))
                    return@exec
                }
                val pe = unwrap(e) as? ProtocolException
                // The engine no longer knows the id, so the card closes as expired. Any other
                // error keeps the approval pending and clears the card's busy flag with the error
                // text.
                if (pe?.code == "unknown_request_id") closedExpired(id)
                else ui.post(msg("approval.update", "requestId" to id,
                    "conflict" to pa.conflict.toUi(), "busy" to false,
                    "message" to "Não foi possível responder: ${describe(unwrap(e))}"))
            }
        }
    }

    private fun closedExpired(requestId: String) {
        // Removing an absent id does nothing, so the page always gets the closed message.
        approvals.remove(requestId)
        ui.post(msg("approval.closed", "requestId" to requestId, "reason" to "expired"))
    }

    /** Salva ou descarta os documentos do pedido e reavalia o conflito. A tela
     *  recebe `busy` enquanto isso. */
    private fun resolveConflict(requestId: String, discard: Boolean) {
        // An unknown id is closed as expired, so the page stops offering actions for it.
        val pa = approvals[requestId] ?: return closedExpired(requestId)
        // Destinos extras resolvem junto: o conflito pode estar em qualquer um.
        val targets = (listOfNotNull(pa.absPath) + pa.extraPaths)
            .ifEmpty {
                // Sem alvo conhecido: age sobre os documentos não salvos.
                if (pa.unknownTarget) {
                    try {
                        ide.unsavedDocuments()
                    } catch (e: Exception) {
                        emptyList()
                    }
                } else emptyList()
            }
        // With nothing to save or discard, the conflict is simply checked again and shown.
        if (targets.isEmpty()) {
            pa.conflict = check(pa)
            ui.post(msg("approval.update", "requestId" to requestId,
                "conflict" to pa.conflict.toUi(), "busy" to false))
            return
        }
        // Marks the card busy while the IDE saves or discards.
        ui.post(msg("approval.update", "requestId" to requestId,
            "conflict" to pa.conflict.toUi(), "busy" to true))
        // Uma falha ao iniciar (exceção fora do future) segue o mesmo caminho da
        // falha assíncrona.
        val future: CompletableFuture<Boolean> = try {
            // Each target's save or discard is started here. An exception thrown while starting is
            // caught below and becomes a failed future.
            val all = targets.map { if (discard) ide.discardDocument(it) else ide.saveDocument(it) }
            // allOf waits for every future. The result is true only if each one returned true. A
            // failed future makes e non-null below. Example: two discards returning true and false
            // give ok == false.
            CompletableFuture.allOf(*all.toTypedArray()).thenApply { all.all { f -> f.join() } }
        } catch (e: Exception) {
            CompletableFuture.failedFuture(e)
        }
        // Completion may come on any thread, so the result is handled back on the executor.
        future.whenComplete { ok, e ->
            exec {
                // Relê o pedido: pode ter sido fechado enquanto salvava.
                val current = approvals[requestId] ?: return@exec
                current.conflict = check(current)
                val message = when {
                    e != null -> "Não foi possível ${if (discard) "descartar" else "salvar"}: " +
                        describe(unwrap(e))
                    // A false result is reported only for discard. A false save falls through to
                    // the conflict check.
                    discard && ok == false -> "Descarte cancelado."
                    // A remaining conflict gets an empty message. The card still shows the new
                    // verdict.
                    current.conflict is Verdict.Clean -> "Sem conflito agora — você pode permitir."
                    else -> ""
                }
                ui.post(msg("approval.update", "requestId" to requestId,
                    "conflict" to current.conflict.toUi(), "busy" to false, "message" to message))
            }
        }
    }

    private fun openDiff(requestId: String) {
        // Only requests that came with a preview can open a diff. Others get a warning.
        val pa = approvals[requestId]
        val p = pa?.req?.preview
        if (pa == null || p == null) {
            ui.post(msg("notice", "level" to "warn", "text" to "Este pedido não trouxe prévia de diff."))
            return
        }
        // The resolved absolute path is preferred over the raw preview path.
        val path = pa.absPath ?: p.path
        // The title uses the workspace-relative summary, or the file name when the summary is
        // empty.
        val title = relativeText(pa.req.summary).ifEmpty { File(path).name }
        ide.openDiff("Imaginne: $title", path, p.originalText, p.proposedText, p.isNewFile)
        if (p.truncated)
            ui.post(msg("notice", "level" to "warn",
                "text" to "Prévia parcial: o arquivo é grande e o diff mostra só o começo."))
    }

    // === controle remoto ===

    private fun setRc(enable: Boolean) {
        // With no client, session or features, or without remote-control support, only the local
        // state and message are updated. No request is sent.
        val c = client
        val sid = sessionId
        val f = features
        if (c == null || sid == null || f == null || !f.remoteControl) {
            rc["available"] = f?.remoteControl ?: false
            rc["message"] = if (f != null && !f.remoteControl)
                "Este Imaginne ainda não tem controle remoto — atualize " +
                    "(imaginne update)."
            else "Abra uma sessão primeiro."
            ui.post(rcMessage())
            return
        }
        val method = if (enable) "live_control.enable" else "live_control.disable"
        // The reply is handled on the executor and ignored if the client was replaced.
        c.request(method, mapOf("session_id" to sid)) { r, e ->
            exec {
                if (c != client) return@exec
                if (e == null) {
                    // A null reply is applied as an empty map. That still marks remote control
                    // available and recomputes state from the stored enabled flag.
                    applyRc(r ?: emptyMap())
                    // Disabling forgets the link even if the reply repeated it.
                    if (!enable) rcLink = ""
                    rc["message"] = ""
                    ui.post(rcMessage())
                    if (enable) ui.post(msg("notice", "level" to "info",
                        "text" to "Controle remoto ligado: esta sessão aparece em «Remoto»" +
                            " no WebChat."))
                    return@exec
                }
                val pe = unwrap(e) as? ProtocolException
                // O reason vem no erro; sem ele, procura o código na mensagem.
                val reason = pe?.reason?.takeIf { it.isNotEmpty() }
                    ?: listOf("not_logged_in", "no_instance_id", "policy_denied", "session_not_found")
                        .firstOrNull { pe?.message?.contains(it) == true }
                val text = when (reason) {
                    "not_logged_in" ->
                        "O controle remoto precisa de login no Imaginne — rode `imaginne login`."
                    "no_instance_id" ->
                        "O Imaginne ainda não tem identificador de instalação — reinicie e tente de novo."
                    "session_not_found" ->
                        "A sessão não existe mais — mande uma mensagem para abrir outra e tente de novo."
                    "policy_denied" ->
                        "A política da sua organização não permite controle remoto nesta sessão."
                    else -> "Não foi possível mudar o controle remoto: ${describe(unwrap(e))}"
                }
                rc["message"] = text
                // Adds a busy key that rc does not start with.
                rc["busy"] = false
                ui.post(rcMessage())
                ui.post(msg("notice", "level" to "warn", "text" to text))
            }
        }
    }

    // Called both for enable/disable replies and for live_control.state events.
    private fun applyRc(d: Map<String, Any?>) {
        // enabled and controlled change only when their keys are present.
        if (d.containsKey("enabled")) rc["enabled"] = bool(d, "enabled")
        val state = str(d, "state")
        // Unknown state values are replaced. Example: {"enabled": true, "state": "x"} stores
        // enabled true and state "connecting". A later disabled reply with no state stores "".
        rc["state"] = if (state in setOf("connecting", "connected", "controlled")) state
            else if (rc["enabled"] == true) "connecting" else ""
        if (d.containsKey("controlled")) rc["controlled"] = bool(d, "controlled")
        // A link that is present replaces rcLink only if it is safe, and an unsafe one clears it.
        // A missing link keeps the previous one.
        strOrNull(d, "link")?.let { rcLink = if (isSafeRemoteLink(it)) it else "" }
        rc["available"] = true
        rc["busy"] = false
    }

    // Builds a new map on every call, so later changes to rc do not alter messages already posted.
    private fun rcMessage(): Map<String, Any?> = LinkedHashMap<String, Any?>().also {
        it["type"] = "rc.state"
        it.putAll(rc)
        it["link"] = rcLink   // só o link validado
    }

    /** O link do estado remoto só é válido vindo da plataforma (https no host dela). */
    fun isSafeRemoteLink(link: String): Boolean = try {
        // Both the link and the platform URL are parsed, and a parse failure of either gives
        // false. The check needs an https scheme, a non-empty host and the same host as the
        // platform URL, ignoring case. Ports and paths are not compared, and a link without a
        // scheme gives false.
        val u = URI(link.trim())
        val p = URI(options.platformUrl().trim())
        u.scheme.equals("https", ignoreCase = true) && !u.host.isNullOrEmpty()
            && u.host.equals(p.host, ignoreCase = true)
    } catch (e: Exception) {
        false
    }

    /** Abre só links http(s) e mailto. O link de controle remoto só é aberto se
     *  for o confirmado em live_control.state e seguro. */
    private fun openLink(url: String) {
        // Blank input is ignored.
        val u = url.trim()
        if (u.isEmpty()) return
        // A URL equal to the confirmed remote link is opened only if it still passes the check. It
        // never falls through to the generic rules.
        if (rcLink.isNotEmpty() && u == rcLink) {
            if (isSafeRemoteLink(u)) ide.openExternal(u)
            return
        }
        // http(s) needs a host part with no whitespace or slash and no whitespace anywhere. mailto
        // needs text on both sides of "@". Every other scheme is refused.
        val allowed = u.matches(Regex("^https?://[^\\s/]+\\S*$", RegexOption.IGNORE_CASE)) ||
            u.matches(Regex("^mailto:\\S+@\\S+$", RegexOption.IGNORE_CASE))
        if (allowed) ide.openExternal(u) else log("[chat] link recusado (esquema não permitido)")
    }

    // === eventos do motor ===

    private fun handleEvent(ev: ServeEvent) {
        // Events that arrive after close are dropped.
        if (phase == Phase.CLOSED) return
        val sid = sessionId
        // Events with an empty session id pass even before any session exists. Events with another
        // session id are dropped.
        if (ev.sessionId.isNotEmpty() && ev.sessionId != sid) return
        val d = ev.data
        when (ev.name) {
            "assistant.delta" -> str(d, "text").takeIf { it.isNotEmpty() }?.let {
                ui.post(msg("assistant.delta", "text" to it))
            }
            "activity" -> onActivity(d)
            // tool.done já traz o resultado.
            "tool.finished", "tool.failed" -> Unit
            "tool.done" -> {
                sawToolDone = true
                val name = str(d, "tool_name")
                val status = str(d, "status")
                // A failure's detail prefers stderr_excerpt, falls back to reason, and is cut to
                // 600 characters. Successful tools get an empty detail.
                val failReason = if (status == "failure") {
                    str(d, "stderr_excerpt").ifEmpty { str(d, "reason") }.take(600)
                } else ""
                ui.post(msg("tool",
                    "id" to str(d, "id"), "name" to name, "status" to status,
                    "durationMs" to long_(d, "duration_ms"),
                    "exitCode" to int_(d, "exit_code"),
                    "detail" to failReason))
                // Sucesso de escrita: recarrega do disco os caminhos escritos.
                if (WriteTools.touchesFile(name) && status == "success") flushWrites(false)
            }
            "model.changed" -> str(d, "model").takeIf { it.isNotEmpty() }?.let {
                // Empty model names are ignored.
                model = it
                postModels()
            }
            "assistant.done" -> {
                // Ends the turn. A different model reported here replaces the local one and sends
                // the list again.
                busy = false
                str(d, "model").takeIf { it.isNotEmpty() && it != model }?.let {
                    model = it
                    postModels()
                }
                // force is true, so the IDE is asked to reload even when no approved paths were
                // collected.
                flushWrites(true)
                ui.post(msg("assistant.done",
                    "stopReason" to str(d, "stop_reason"), "model" to str(d, "model")))
            }
            "run.finished" -> summarize(d)?.let {
                // No summary is posted when summarize finds nothing positive to report.
                ui.post(msg("turn.summary", "text" to it))
            }
            "cost" -> {
                // Usage is posted only when both numbers are present.
                val ct = long_(d, "context_tokens")
                val cw = long_(d, "context_window")
                if (ct != null && cw != null)
                    ui.post(msg("usage", "contextTokens" to ct, "contextWindow" to cw,
                        "model" to str(d, "model")))
            }
            "error" -> {
                // Ends the turn. An empty message gets a generic text.
                busy = false
                ui.post(msg("error",
                    "message" to str(d, "message").ifEmpty { "Erro no Imaginne." },
                    "code" to str(d, "code"), "endTurn" to true))
            }
            "consent_event" -> {
                // Unknown kinds produce no notice.
                val kind = str(d, "kind")
                val text = mapOf(
                    "revoked" to "Uma permissão foi revogada.",
                    "suspended" to "As permissões pessoais estão suspensas.",
                    "rules_corrupt" to "O arquivo de regras de permissão está com problema — o Imaginne o ignorou.",
                    "persist_failed" to "Não foi possível gravar a permissão escolhida.",
                )[kind]
                text?.let { ui.post(msg("notice", "level" to "warn", "text" to it)) }
            }
            "control_request" -> onControlRequest(d)
            "control_cancelled" -> {
                val reqId = str(d, "request_id")
                // Closes the card even for ids not in the map, as long as the id is non-empty.
                // Empty ids are skipped because onControlRequest never stores them.
                if (approvals.remove(reqId) != null || reqId.isNotEmpty())
                    ui.post(msg("approval.closed", "requestId" to reqId,
                        "reason" to str(d, "reason").let {
                            // Reasons other than the three known ones are reported as cancelled.
                            if (it in setOf("cancelled", "timeout", "answered_remotely")) it else "cancelled"
                        }))
            }
            "live_control.state" -> {
                // The state event uses the same merge rules as the enable/disable replies.
                applyRc(d)
                if (str(d, "reason") == "revoked")
                    rc["message"] = "O controle remoto foi revogado."
                ui.post(rcMessage())
            }
            // Turno aberto pela outra ponta do controle remoto: a UI precisa saber.
            "user.message" -> if (str(d, "origin") == "remote") {
                // A turn started remotely also sets busy, so local prompts are refused until it
                // ends.
                busy = true
                sawToolDone = false
                ui.post(msg("user.message", "text" to str(d, "text"), "origin" to "remote"))
                ui.post(msg("turn.started", "origin" to "remote"))
            }
            // Cancelamento vindo da outra ponta do controle remoto.
            "session.cancelled" -> if (str(d, "origin") == "remote") {
                // Only remote cancellations get a notice.
                ui.post(msg("notice", "level" to "info", "text" to "Turno cancelado pelo WebChat."))
            }
            else -> Unit
        }
    }

    /** Atividades de leitura, escrita, busca e execução viram itens na conversa;
     *  `error` com título vira aviso; os demais tipos são ignorados. */
    private fun onActivity(d: Map<String, Any?>) {
        // An "error" activity with a blank title falls through the when and then posts nothing,
        // because the title check below fails.
        val kind = str(d, "activity")
        val title = str(d, "title")
        when (kind) {
            "error" -> if (title.isNotBlank()) {
                ui.post(msg("notice", "level" to "warn", "text" to title))
                return
            }
            "reading", "writing", "searching", "tool_call", "executing" -> Unit
            else -> return
        }
        if (title.isNotBlank())
            // The key joins kind and title, so repeated events for the same activity carry the
            // same key.
            ui.post(msg("activity", "key" to "$kind:$title", "kind" to kind,
                "title" to title, "status" to str(d, "status")))
    }

    private fun summarize(d: Map<String, Any?>): String? {
        // Example: total_tools 3, duration_ms 2500 and tokens {input_tokens 100, output_tokens 20}
        // give "3 ferramentas · 2.5 s · 120 tokens".
        val parts = ArrayList<String>()
        long_(d, "total_tools")?.takeIf { it > 0 }?.let {
            parts += if (it == 1L) "1 ferramenta" else "$it ferramentas"
        }
        long_(d, "duration_ms")?.takeIf { it > 0 }?.let {
            // Locale.ROOT keeps a dot as the decimal separator whatever the JVM locale is.
            parts += "%.1f s".format(Locale.ROOT, it / 1000.0)
        }
        // total_tokens is used as given, even when it is zero. The input+output sum is used only
        // when total_tokens is missing and the sum is positive.
        obj(d, "tokens")?.let { t ->
            (long_(t, "total_tokens") ?: ((long_(t, "input_tokens") ?: 0L) + (long_(t, "output_tokens") ?: 0L))
                .takeIf { it > 0 })?.let { parts += "$it tokens" }
        }
        // Returns null when no part qualified.
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }

    /** Recarrega do disco os caminhos escritos; `force` recarrega o workspace
     *  todo, mesmo sem caminhos acumulados. */
    private fun flushWrites(force: Boolean) {
        // Without paths and without force there is nothing to reload.
        if (writtenPaths.isEmpty() && !force) return
        // The list is copied and cleared before the IDE call, so a failed reload is only logged
        // and those paths are not retried.
        val paths = writtenPaths.toList()
        writtenPaths.clear()
        try {
            ide.refreshFromDisk(paths, force)
        } catch (e: Exception) {
            log("[chat] recarga do disco falhou: ${e.message}")
        }
    }

    // === engine ===

    private fun startEngine() {
        // FAILED is allowed through, which is how restartEngine and the UI start triggers retry.
        if (phase == Phase.CLOSED || phase == Phase.STARTING || phase == Phase.READY) return
        phase = Phase.STARTING
        // A blank workspace root counts as none.
        workspace = ide.workspaceRoot()?.takeIf { it.isNotBlank() } ?: ""
        if (workspace.isEmpty()) {
            phase = Phase.FAILED
            status("error", "Abra um projeto com pasta no disco para usar o Imaginne.")
            return
        }
        status("starting", "Procurando o Imaginne…")
        val plan = try {
            // A throwing plan provider becomes an Unavailable plan with the exception message.
            planProvider()
        } catch (e: Exception) {
            LaunchPlan.Unavailable("Falha ao procurar o Imaginne: ${e.message}")
        }
        when (plan) {
            is LaunchPlan.Unavailable -> {
                phase = Phase.FAILED
                status("no_binary", plan.reason, plan.detail, actions = listOf("restart", "settings"))
            }
            is LaunchPlan.Ready -> {
                plan.description.forEach(log)
                // The listener sends every client callback onto the executor.
                val c = ServeClient(plan.launcher, log, options.clientConfig)
                c.addListener(clientListener)
                // Stored before start, so the c != client checks in the callbacks accept this
                // client.
                client = c
                try {
                    c.start()
                    // close() pode ter rodado durante o start: fecha o processo
                    // recém-aberto.
                    if (closing) c.close()
                } catch (e: Exception) {
                    // Falha ao iniciar o processo vira estado exibível.
                    client = null
                    // The failed client is dropped before it is closed, so its callbacks fail the
                    // client checks.
                    c.close()
                    phase = Phase.FAILED
                    status("error", "Não foi possível iniciar o Imaginne: ${e.message}",
                        actions = listOf("restart", "settings"))
                }
            }
        }
    }

    private fun restartEngine() {
        // Works from any phase except CLOSED. conversationId is kept, so the new session may
        // resume it.
        if (phase == Phase.CLOSED) return
        ui.post(msg("notice", "level" to "info", "text" to "Reiniciando o Imaginne…"))
        val old = client
        // Cleared before close, so callbacks from the old client fail the client checks.
        client = null
        old?.close()
        sessionId = null
        busy = false
        // Pending approvals belonged to the old session and are closed on the page.
        closeAllApprovals("disconnected")
        phase = Phase.IDLE
        startEngine()
    }

    private fun handshake() {
        // Runs on every onConnected, reconnects included, so each connection checks the version
        // again and opens a new session.
        val c = client ?: return
        if (phase == Phase.CLOSED) return
        phase = Phase.STARTING
        status("starting", "Conferindo a versão do Imaginne…")
        c.request("health") { r, e ->
            exec { onHealth(c, r, e?.let { unwrap(it) }) }
        }
    }

    private fun onHealth(c: ServeClient, r: Map<String, Any?>?, e: Throwable?) {
        // Replies from a replaced client are ignored.
        if (c != client) return
        if (phase == Phase.CLOSED) return
        // A missing reply without an error is described as no response.
        if (e != null || r == null) {
            phase = Phase.FAILED
            status("error", "O Imaginne não respondeu: ${describe(e)}",
                actions = listOf("restart", "settings"))
            return
        }
        val h = HealthInfo.parse(r)
        health = h
        log("[chat] health: TUI ${h.version} / engine ${h.engineVersion} / protocolo " +
            "${h.protocolVersion} / ${h.capabilities.sorted().joinToString(",")}")
        // UpdateRequired drops and closes the client. Ready stores the features and opens the
        // session.
        when (val n = Negotiation.evaluate(h)) {
            is Negotiation.Result.UpdateRequired -> {
                phase = Phase.FAILED
                status("update_required", n.message, version = h.version,
                    actions = listOf("restart", "settings"))
                client = null
                c.close()
            }
            is Negotiation.Result.Ready -> {
                features = n.features
                // Remote-control availability follows the negotiated features, and the page is
                // told at once.
                rc["available"] = n.features.remoteControl
                rc["message"] = if (n.features.remoteControl) "" else
                    "Este Imaginne não tem controle remoto."
                ui.post(rcMessage())
                startSession(c, conversationId)
            }
        }
    }

    private fun startSession(c: ServeClient, resume: String?) {
        // The version comes from the stored health info, empty if there is none.
        status("starting", "Abrindo a sessão…", version = health?.version ?: "")
        val params = linkedMapOf<String, Any?>(
            "workspace" to workspace,
            "surface" to "jetbrains",
            "policy" to "local",
            "lang" to ide.uiLanguage(),
        )
        // Resume is requested only with a non-empty id and a negotiated resume feature.
        val wantResume = resume?.takeIf { it.isNotEmpty() && features?.resume == true }
        wantResume?.let { params["resume"] = it }
        c.request("session.start", params) { r, e ->
            exec { onSessionStarted(c, r, e?.let { unwrap(it) }, wantResume) }
        }
    }

    private fun onSessionStarted(c: ServeClient, r: Map<String, Any?>?, e: Throwable?, resumeId: String?) {
        // Stale-client and post-close replies are ignored.
        if (c != client) return
        if (phase == Phase.CLOSED) return
        if (e != null || r == null) {
            // Retomada falhou por outro motivo que não login: abre uma conversa
            // nova, avisando.
            if (resumeId != null && (e as? ProtocolException)?.code != "login_required") {
                ui.post(msg("notice", "level" to "info",
                    "text" to "A conversa anterior não pôde ser retomada; abrindo uma nova."))
                conversationId = null
                startSession(c, null)
                return
            }
            phase = Phase.FAILED
            val pe = e as? ProtocolException
            when (pe?.code) {
                "login_required" -> status("login_required",
                    "Rode `imaginne login` num terminal e clique em «Tentar de novo».",
                    actions = listOf("restart"))
                "policy_context_missing" -> status("update_required",
                    "Este Imaginne ainda exige a política vinda do host — atualize o Imaginne.",
                    actions = listOf("restart"))
                else -> status("error", "Não foi possível abrir a sessão: ${describe(e)}",
                    actions = listOf("restart", "settings"))
            }
            return
        }
        // A reply without session_id stores an empty string, which still counts as a session for
        // onPrompt.
        sessionId = str(r, "session_id")
        model = str(r, "model")
        str(r, "workspace").takeIf { it.isNotEmpty() }?.let { workspace = it }
        strOrNull(r, "conversation_id")?.takeIf { it.isNotEmpty() }?.let { conversationId = it }
        // Only the presence of a "resumed" object is checked. Its content is not read.
        val resumed = obj(r, "resumed") != null
        // A missing allow_user_model_select counts as allowed. Only an explicit false, or no
        // setModel feature, turns the choice off.
        allowModelSelect = (features?.setModel == true) && (r["allow_user_model_select"] != false)
        phase = Phase.READY
        busy = false
        val session = msg("session", "sessionId" to sessionId, "model" to model,
            "workspace" to workspace, "resumed" to resumed)
        lastSession = session
        ui.post(session)
        // Passes the reply, so its models or allowed_models list can serve as the fallback list.
        postModels(r)
        // The engine's own list is fetched only when negotiated. Its reply replaces the fallback
        // list.
        if (features?.modelsList == true) fetchModels(c)
        status("ready", "", version = health?.version ?: "")
        if (resumed) ui.post(msg("notice", "level" to "info",
            "text" to "Conversa anterior retomada."))
        // The queue is emptied before onPrompt runs. That prompt therefore cannot be queued again
        // here.
        queuedPrompt?.let {
            queuedPrompt = null
            onPrompt(it)
        }
    }

    private fun onEngineDown(reason: String, willReconnect: Boolean) {
        // A disconnect after close changes nothing.
        if (phase == Phase.CLOSED) return
        sessionId = null
        busy = false
        closeAllApprovals("disconnected")
        // Remote control is marked off locally, and the link is forgotten, because the session it
        // belonged to is gone.
        if (rc["enabled"] == true) {
            rc["enabled"] = false
            rc["state"] = ""
            rcLink = ""
            ui.post(rcMessage())
        }
        // willReconnect comes from the client. A later onConnected reruns the handshake, and
        // onGaveUp moves to FAILED.
        if (willReconnect) {
            phase = Phase.STARTING
            status("reconnecting", "O Imaginne caiu ($reason); tentando de novo.")
        } else {
            phase = Phase.FAILED
            status("disconnected", "O Imaginne caiu ($reason).",
                actions = listOf("restart", "settings"))
        }
    }

    /** Fecha na tela todos os pedidos pendentes e esvazia o mapa. */
    private fun closeAllApprovals(reason: String) {
        // The keys are copied first so the map can be cleared after the loop.
        for (id in approvals.keys.toList())
            ui.post(msg("approval.closed", "requestId" to id, "reason" to reason))
        approvals.clear()
    }

    private fun fetchModels(c: ServeClient) {
        // A session id is required. The captured id is used to drop replies that belong to an
        // older session.
        val sid = sessionId ?: return
        c.request("models.list", mapOf("session_id" to sid)) { r, e ->
            exec {
                // The reply is discarded if either the client or the session changed while it was
                // in flight.
                if (c != client || sid != sessionId) return@exec
                if (e != null || r == null) {
                    log("[chat] models.list falhou: ${describe(e?.let { unwrap(it) })}")
                    return@exec   // mantém a lista atual
                }
                @Suppress("UNCHECKED_CAST")
                val list = (r["models"] as? List<*>)?.mapNotNull { item ->
                    val m = item as? Map<String, Any?> ?: return@mapNotNull null
                    // Items without an id are dropped. A missing label defaults to the id.
                    val id = str(m, "id")
                    if (id.isEmpty()) null else id to str(m, "label").ifEmpty { id }
                }
                // A missing or empty list keeps whatever list is current.
                if (list.isNullOrEmpty()) return@exec   // lista vazia não apaga a atual
                engineModels = list
                postModels()
            }
        }
    }

    // List priority: engineModels, then the session reply's list, then options.defaultModels. The
    // session list is seen only when the reply is passed in, which happens in onSessionStarted.
    private fun postModels(session: Map<String, Any?>? = null) {
        // "models" wins over "allowed_models". Non-string items are skipped below.
        val allowed = (session?.get("models") ?: session?.get("allowed_models")) as? List<*>
        val recommended = engineModels
            ?: allowed?.mapNotNull { it as? String }?.map { it to it }
            ?: options.defaultModels
        val list = recommended.map { mapOf<String, Any?>("id" to it.first, "label" to it.second) }
            .toMutableList()
        // Example: engineModels null, session models ["a", "b"] and active model "c" give the list
        // c, a, b.
        if (model.isNotEmpty() && list.none { it["id"] == model })
            list.add(0, mapOf("id" to model, "label" to model))
        val m = msg("models", "models" to list, "active" to model, "allowSelect" to allowModelSelect)
        lastModels = m
        ui.post(m)
    }

    // === emissão ===

    private fun status(
        state: String,
        message: String?,
        detail: String? = "",
        version: String? = health?.version ?: "",
        actions: List<String> = emptyList(),
    ) {
        // Each call replaces the cached status that onUiReady replays.
        lastStatus = msg("status", "state" to state, "message" to message, "detail" to detail,
            "version" to version, "actions" to actions)
        ui.post(lastStatus)
    }

    private fun relativeText(text: String): String {
        // With no workspace the text is returned unchanged.
        if (workspace.isEmpty()) return text
        // Trailing separators are trimmed so both separator styles can be removed. Example:
        // workspace "/w/p/" and text "Edit /w/p/src/a.kt" give "Edit src/a.kt".
        val root = workspace.trimEnd('/', '\\')
        return text.replace("$root/", "").replace("$root\\", "")
    }

    /** Extrai o caminho de um resumo como "Edit src/x.ts". */
    private fun pathFromSummary(summary: String): String? =
        Regex("""^(?:Edit|Overwrite|Create|Append to|Delete|Move|Rename)\s+(\S+)""")
            .find(summary.trim())?.groupValues?.get(1)?.takeIf { it.isNotBlank() }

    private fun absolute(path: String): String {
        val f = File(path)
        // Absolute paths and an empty workspace leave the path unchanged. Otherwise the path is
        // joined to the workspace.
        return if (f.isAbsolute || workspace.isEmpty()) f.path else File(workspace, path).path
    }

    private fun exec(block: () -> Unit) {
        try {
            // Each task catches Throwable and logs it, so later tasks keep running in order.
            executor.execute { try { block() } catch (t: Throwable) {
                log("[chat] falha interna: ${t.javaClass.simpleName}: ${t.message}")
            } }
        } catch (_: RejectedExecutionException) {
            // executor já encerrado: descarta
        }
    }

    // Unwraps recursively, so nested wrappers come off too. A wrapper without a cause is returned
    // as it is.
    private fun unwrap(e: Throwable): Throwable = when (e) {
        is CompletionException, is ExecutionException -> e.cause?.let { unwrap(it) } ?: e
        else -> e
    }

    // A null error reads as no response. Exceptions without a message fall back to their code, a
    // fixed text, or the class name.
    private fun describe(e: Throwable?): String = when (e) {
        null -> "sem resposta"
        is ProtocolException -> e.message ?: e.code
        is RequestTimeoutException -> e.message ?: "tempo esgotado"
        is NotConnectedException -> e.message ?: "desconectado"
        else -> e.message ?: e.javaClass.simpleName
    }

    // Builds an insertion-ordered map with "type" first, then the fields in the order given.
    private fun msg(type: String, vararg fields: Pair<String, Any?>): Map<String, Any?> =
        LinkedHashMap<String, Any?>().also {
            it["type"] = type
            for ((k, v) in fields) it[k] = v
        }

    // conflict is mutable because it is computed again on allow, on conflict resolution and after
    // a save or discard.
    private class PendingApproval(
        val req: ControlRequest,
        val absPath: String?,
        val extraPaths: List<String>,
        val unknownTarget: Boolean,
        var conflict: Verdict,
    )

    // Each callback only queues work onto the executor. Engine events, connects and disconnects
    // are therefore handled in arrival order with the UI messages.
    private val clientListener = object : ServeClient.Listener {
        override fun onEvent(event: ServeEvent) = exec { handleEvent(event) }
        override fun onConnected() = exec { handshake() }
        override fun onDisconnected(reason: String, willReconnect: Boolean) =
            exec { onEngineDown(reason, willReconnect) }
        override fun onGaveUp(reason: String) = exec {
            // Giving up after close changes nothing. Otherwise the controller waits in FAILED for
            // a restart.
            if (phase == Phase.CLOSED) return@exec
            phase = Phase.FAILED
            status("disconnected", "O Imaginne caiu e não voltou: $reason.",
                actions = listOf("restart", "settings"))
        }
    }

    private companion object {
        /** Chaves aceitas para o caminho de origem. */
        val SOURCE_KEYS = listOf("file_path", "path", "file", "source", "src", "from", "old_path")

        /** Chaves aceitas para o caminho de destino. */
        val DEST_KEYS = listOf("destination", "dest", "to", "new_path", "target", "target_path")
    }
}
