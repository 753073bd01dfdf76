/*
 * Builds a control request from a decoded JSON map and fills in defaults for missing fields:
 * subtype falls back to can_use_tool and risk to medium. Consent options come from the nested
 * consent object when it holds an options list, and otherwise from plain strings. isConsent is
 * true only for the ask_user subtype.
 */
package br.com.daldeza.imaginne.core.protocol

import br.com.daldeza.imaginne.core.json.obj
import br.com.daldeza.imaginne.core.json.str
import br.com.daldeza.imaginne.core.json.strings

/** Pedido de controle (can_use_tool ou ask_user). */
data class ControlRequest(
    val requestId: String,
    val subtype: String,            // "ask_user" | "can_use_tool"
    val toolName: String,
    val summary: String,
    val risk: String,
    val input: Map<String, Any?>?,
    val preview: DiffPreview?,
    val question: String,
    val options: List<ConsentOption>,
) {
    val isConsent: Boolean get() = subtype == "ask_user"

    companion object {
        fun parse(d: Map<String, Any?>): ControlRequest {
            // Entries without a non-empty id are dropped, and a missing label reuses the id. An
            // empty consent options list, or one whose entries are all dropped, still wins over
            // the top-level strings.
            val consent = obj(d, "consent")
            // Sem lista de opções em "consent", usa as strings de "options" como id e rótulo.
            val options = (consent?.get("options") as? List<*>)
                ?.mapNotNull { it as? Map<String, Any?> }
                ?.mapNotNull { opt -> str(opt, "id").takeIf { it.isNotEmpty() }?.let { ConsentOption(it, str(opt, "label").ifEmpty { it }) } }
                ?: strings(d, "options").map { ConsentOption(it, it) }
            return ControlRequest(
                requestId = str(d, "request_id"),
                subtype = str(d, "subtype").ifEmpty { "can_use_tool" },
                toolName = str(d, "tool_name"),
                summary = str(d, "summary"),
                risk = str(d, "risk").ifEmpty { "medium" },
                input = obj(d, "input"),
                preview = DiffPreview.parse(obj(d, "preview")),
                question = str(d, "question"),
                options = options,
            )
        }
    }
}
