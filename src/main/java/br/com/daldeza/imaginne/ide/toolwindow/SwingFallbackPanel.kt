/*
 * Shows the chat as a plain Swing panel: a scrolling transcript, a text box with Send and Cancel
 * buttons, and an approval strip. It speaks the same JSON messages as the `UiSink` contract. User
 * actions go out as ordered maps that `emit` serialises and hands to `onMessage`. Incoming maps
 * arrive through `post` from any thread and are replayed on the EDT by `apply`, which updates the
 * transcript, the button states and the queue of open approvals. `start` sends `ui.ready`, and
 * Send stays disabled until a `status` message reports `ready`.
 */
package br.com.daldeza.imaginne.ide.toolwindow

import br.com.daldeza.imaginne.core.chat.UiSink
import br.com.daldeza.imaginne.core.json.Json
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.JButton
import javax.swing.JPanel

/**
 * Painel simples usado quando o navegador embutido (JCEF) não está disponível.
 *
 * Implementa [UiSink] e troca as mesmas mensagens JSON: transcrição rolável, entrada de texto
 * e aprovações com botões.
 */
class SwingFallbackPanel(
    private val onMessage: (String) -> Unit,
) : UiSink {

    private val status = JBLabel("Iniciando o Imaginne…")
    private val transcript = JBTextArea().apply { isEditable = false; lineWrap = true; wrapStyleWord = true }
    private val input = JBTextArea(3, 20).apply { lineWrap = true; wrapStyleWord = true }
    private val send = JButton("Enviar")
    private val cancel = JButton("Cancelar")
    private val approvalLabel = JBLabel()
    private val approvalPanel = JPanel(BorderLayout())
    /**
     * Rebuilt from scratch by `showApproval` each time the approval queue changes.
     */
    private val approvalButtons = JPanel(FlowLayout(FlowLayout.LEFT))

    val component: JPanel = JPanel(BorderLayout()).apply {
        add(JPanel(BorderLayout()).apply {
            border = JBUI.Borders.empty(6, 8)
            add(status, BorderLayout.CENTER)
            add(JBLabel("Navegador embutido (JCEF) indisponível — modo simples").apply {
                foreground = JBUI.CurrentTheme.ContextHelp.FOREGROUND
            }, BorderLayout.SOUTH)
        }, BorderLayout.NORTH)

        approvalPanel.apply {
            border = JBUI.Borders.empty(6, 8)
            add(approvalLabel, BorderLayout.CENTER)
            add(approvalButtons, BorderLayout.SOUTH)
            // Stays hidden until `showApproval` finds at least one open approval.
            isVisible = false
        }

        val composer = JPanel(BorderLayout()).apply {
            border = JBUI.Borders.empty(6, 8)
            add(JBScrollPane(input), BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply { add(cancel); add(send) }, BorderLayout.SOUTH)
        }
        add(JBScrollPane(transcript), BorderLayout.CENTER)
        add(JPanel(BorderLayout()).apply {
            add(approvalPanel, BorderLayout.NORTH)
            add(composer, BorderLayout.SOUTH)
        }, BorderLayout.SOUTH)

        // Cancel is enabled only between `turn.started` and the end of the turn.
        cancel.isEnabled = false
        send.addActionListener { submit() }
        cancel.addActionListener { emit("type" to "turn.cancel") }
        input.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                // Enter envia; Shift+Enter quebra a linha
                if (e.keyCode == KeyEvent.VK_ENTER && !e.isShiftDown) { e.consume(); submit() }
            }
        })
    }

    fun start() { emit("type" to "ui.ready", "ponte" to 1) }

    private fun submit() {
        val text = input.text.trim()
        // The `send.isEnabled` check also blocks Enter, which skips the button itself, so nothing
        // is sent before `ready` or during a turn.
        if (text.isEmpty() || !send.isEnabled) return
        input.text = ""
        // The user's own text is echoed here, because incoming `user.message` entries are labelled
        // as coming from WebChat instead.
        append("\nVocê: $text\n")
        emit("type" to "prompt.send", "text" to text)
    }

    /**
     * `linkedMapOf` keeps the argument order, so `type` is always the first key in the JSON.
     */
    private fun emit(vararg fields: Pair<String, Any?>) = onMessage(Json.stringify(linkedMapOf(*fields)))

    /**
     * Moving the caret to the end makes the scroll pane follow the newest text.
     */
    private fun append(s: String) { transcript.append(s); transcript.caretPosition = transcript.document.length }

    // ---- UiSink ----
    override fun post(message: Map<String, Any?>) {
        // `post` may be called from any thread, so Swing is only touched on the EDT;
        // `ModalityState.any()` lets updates run even while a modal dialog is open.
        ApplicationManager.getApplication().invokeLater({ apply(message) }, ModalityState.any())
    }

    /**
     * True while assistant deltas are streaming, so the `Imaginne:` prefix is printed once per
     * reply.
     */
    private var inAssistant = false
    /**
     * Keyed by `requestId`; insertion order decides which approval is shown first.
     */
    private var openApprovals = LinkedHashMap<String, Map<String, Any?>>()

    private fun apply(m: Map<String, Any?>) {
        // A missing or non-string value becomes an empty string, so an unknown `type` falls
        // through to `else`.
        fun s(k: String) = (m[k] as? String).orEmpty()
        when (s("type")) {
            "status" -> s("state").let {
                // For example, state `error` with message `timeout` shows `error: timeout` and
                // disables Send.
                status.text = if (it == "ready") "Imaginne pronto" else "$it: ${s("message")}"
                send.isEnabled = it == "ready"
            }
            "user.message" -> append("\nWebChat: ${s("text")}\n")
            "assistant.delta" -> {
                if (!inAssistant) { append("\nImaginne: "); inAssistant = true }
                append(s("text"))
            }
            "assistant.done" -> { inAssistant = false; append("\n"); cancel.isEnabled = false; send.isEnabled = true }
            "tool" -> { inAssistant = false; append("\n  • ${s("name")} ${s("status")}\n") }
            "approval.request" -> { openApprovals[s("requestId")] = m; showApproval() }
            "approval.update" -> {
                // Only approvals already open are updated: `conflict` and `message` replace the
                // stored values, and unknown ids are ignored.
                openApprovals[s("requestId")]?.let {
                    openApprovals[s("requestId")] = it + ("conflict" to m["conflict"]) + ("message" to m["message"])
                }
                showApproval()
            }
            "approval.closed" -> {
                openApprovals.remove(s("requestId"))
                // The closed request's reason is logged, and the next queued approval, if any,
                // takes its place.
                append("\n  [pedido ${s("requestId")}: ${s("reason")}]\n"); showApproval()
            }
            "notice" -> append("\n(${s("text")})\n")
            "error" -> { inAssistant = false; append("\n[erro] ${s("message")}\n")
                // Errors re-enable Send only when `endTurn` is exactly `true`; otherwise the turn
                // is treated as still running.
                if (m["endTurn"] == true) { cancel.isEnabled = false; send.isEnabled = true } }
            "turn.started" -> { cancel.isEnabled = true; send.isEnabled = false }
            else -> Unit
        }
    }

    /** Mostra a primeira aprovação aberta com os seus botões; sem aprovações, esconde o painel. */
    private fun showApproval() {
        // Old buttons are removed first so they don't pile up across calls.
        approvalButtons.removeAll()
        // With no open approvals the strip is hidden and the method returns early.
        val m = openApprovals.values.firstOrNull() ?: run {
            approvalPanel.isVisible = false; component.revalidate(); return
        }
        fun f(k: String) = (m[k] as? String).orEmpty()
        val path = f("path"); val reqId = f("requestId")
        val conflict = m["conflict"] as? Map<*, *>
        // The label is HTML, so every value inserted into it goes through `esc`.
        val conflictNote = if (conflict != null) "<br><b>Conflito:</b> ${esc((conflict["message"] as? String).orEmpty())}" else ""
        // The bold title falls back to `toolName` when `summary` is empty.
        approvalLabel.text = "<html><b>${esc(f("summary").ifEmpty { f("toolName") })}</b> ${esc(path)}$conflictNote" +
            (f("message").takeIf { it.isNotEmpty() }?.let { "<br>${esc(it)}" } ?: "") + "</html>"
        if (m["hasDiff"] == true) button("Ver diff", "type" to "diff.open", "requestId" to reqId)
        @Suppress("UNCHECKED_CAST")
        val options = (m["options"] as? List<Map<String, Any?>>) ?: emptyList()
        // Server-supplied options take precedence; each one answers with its `id`, and the
        // conflict or allow/deny defaults apply only when the list is empty or absent.
        if (options.isNotEmpty()) options.forEach { o ->
            button((o["label"] as? String).orEmpty(), "type" to "approval.respond", "requestId" to reqId, "answer" to (o["id"] as? String).orEmpty())
        } else if (conflict != null) {
            button("Salvar e reavaliar", "type" to "approval.resolveConflict", "requestId" to reqId, "action" to "save")
            button("Negar (conflito de edição)", "type" to "approval.respond", "requestId" to reqId, "decision" to "deny", "reason" to "editor_conflict")
        } else {
            button("Permitir", "type" to "approval.respond", "requestId" to reqId, "decision" to "allow")
            button("Negar", "type" to "approval.respond", "requestId" to reqId, "decision" to "deny")
        }
        approvalPanel.isVisible = true
        component.revalidate(); component.repaint()
    }

    /**
     * `&` is replaced first so the entities added for `<` and `>` aren't escaped a second time.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun button(label: String, vararg f: Pair<String, Any?>) {
        // Each button captures its own field pairs and emits them unchanged when clicked.
        approvalButtons.add(JButton(label).apply { addActionListener { emit(*f) } })
    }
}
