/*
 * Turns an editor snapshot into the request's context map, a tab list text and a scope label.
 * build fills the map in insertion order, applies the sensitive-file check to the active file and
 * to each tab, and uses isInside and relative to keep tabs under the workspace and shorten their
 * paths.
 */
package br.com.daldeza.imaginne.core.context

/**
 * Monta o bloco `context` da requisição a partir de um [EditorSnapshot], com as regras de
 * prioridade e tamanho:
 *
 * 1. Seleção não vazia → `selection` + `selection_range` (arquivo sensível envia só o path);
 * 2. Sem seleção, arquivo aberto → `files` com o conteúdo (sensível/vazio → sem `files`);
 * 3. Abas abertas → texto em [BuiltContext.extras].
 *
 * As abas viram paths relativos quando sob a raiz do workspace.
 */
object ContextBuilder {
    /** Teto da seleção, em caracteres. */
    const val MAX_SELECTION_CHARS: Int = 32_768

    /** Teto do arquivo ativo injetado em `files`. */
    const val MAX_ACTIVE_FILE_CHARS: Int = 32_768

    /** Quantidade máxima de abas enviadas/citadas. */
    const val MAX_OPEN_TABS: Int = 20

    /**
     * Corta preservando o **início** (assinaturas/imports) e o **fim** (mudanças recentes),
     * com um marcador de caracteres omitidos no meio. Sob o limite devolve o texto intacto.
     */
    fun clipMiddle(s: String, max: Int): String {
        if (s.length <= max) return s
        // 64 characters are reserved for the marker and the rest is split 60/40; with max 32768,
        // head is 19622 and tail is 13081, so a 40000-character text reports 7297 omitted.
        val head = ((max - 64) * 0.6).toInt()
        val tail = ((max - 64) * 0.4).toInt()
        return s.substring(0, head) + "\n\n…[${s.length - head - tail} caracteres omitidos]…\n\n" +
            s.substring(s.length - tail)
    }

    /** Path relativo de [path] em relação a [root]; se não estiver sob a raiz, devolve como veio. */
    fun relative(path: String, root: String?): String {
        if (root == null) return path
        val (p, r) = norm(path, root)
        // The suffix is cut from the separator-normalized original, not from the lowercased copy,
        // so case is kept: root C:\Proj and path C:\Proj\src\A.kt give src/A.kt.
        return if (p.startsWith("$r/")) path.replace('\\', '/').substring(r.length + 1) else path
    }

    fun isInside(path: String, root: String): Boolean {
        val (p, r) = norm(path, root)
        // The root itself counts as inside, and the trailing slash in the check stops /ws2 from
        // matching root /ws.
        return p == r || p.startsWith("$r/")
    }

    /** Normaliza separadores; raízes com letra de unidade são comparadas sem diferenciar caixa. */
    private fun norm(path: String, root: String): Pair<String, String> {
        var p = path.replace('\\', '/')
        var r = root.replace('\\', '/').trimEnd('/')
        if (r.length >= 2 && r[1] == ':') { p = p.lowercase(); r = r.lowercase() }
        return p to r
    }

    /** Monta o bloco `context`, o extras de abas e a referência de escopo. */
    fun build(s: EditorSnapshot): BuiltContext {
        val ctx = linkedMapOf<String, Any?>()
        val ws = s.workspace?.takeIf { it.isNotBlank() }
        if (ws != null) ctx["workspace"] = ws

        var label = ""
        val active = s.activeFile?.takeIf { it.isNotBlank() }
        if (active != null) {
            ctx["active_file"] = active
            s.languageId?.takeIf { it.isNotBlank() }?.let { ctx["language_id"] = it }
            val name = relative(active, ws)
            label = name
            val sensitive = SensitiveFiles.isSensitive(active)
            val sel = s.selection
            val activeText = s.activeText
            // A sensitive active file keeps only active_file and the label; selection takes
            // priority over file content, so files is set only when the selection is null or
            // empty.
            if (!sensitive && !sel.isNullOrEmpty()) {
                // Unlike the file content, an oversized selection keeps only its first 32768
                // characters, with no marker.
                ctx["selection"] = if (sel.length > MAX_SELECTION_CHARS) sel.substring(0, MAX_SELECTION_CHARS) else sel
                val a = s.selectionStartLine
                val b = s.selectionEndLine
                if (a != null && b != null) {
                    ctx["selection_range"] = linkedMapOf("start_line" to a, "end_line" to b)
                    label = "$name L$a–$b"
                }
            } else if (!sensitive && !activeText.isNullOrEmpty()) {
                val truncated = activeText.length > MAX_ACTIVE_FILE_CHARS
                ctx["files"] = listOf(
                    linkedMapOf<String, Any?>(
                        "path" to active,
                        "content" to if (truncated) clipMiddle(activeText, MAX_ACTIVE_FILE_CHARS) else activeText,
                        "truncated" to truncated,
                    ),
                )
            }
        }

        // take runs after the filters and distinct, so up to 20 eligible tabs survive; the active
        // file is dropped only by exact string match, and without a workspace the tabs stay
        // absolute.
        val tabs = s.openTabs.asSequence()
            .filter { it.isNotBlank() && it != active }
            .filter { !SensitiveFiles.isSensitive(it) }
            .filter { ws == null || isInside(it, ws) }
            .distinct()
            .take(MAX_OPEN_TABS)
            .map { relative(it, ws) }
            .toList()
        // The leading blank line lets extras follow the message text directly.
        val extras = if (tabs.isEmpty()) "" else "\n\n[Open tabs]\n" + tabs.joinToString("\n") { "- $it" }

        return BuiltContext(messageContext = ctx, extras = extras, label = label)
    }
}
