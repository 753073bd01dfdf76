package br.com.daldeza.imaginne.core.context

/**
 * Recorte normalizado do editor, entrada do [ContextBuilder].
 * `activeText` é o conteúdo do arquivo ativo, usado quando não há seleção.
 * `openTabs` são os caminhos dos demais arquivos abertos.
 */
data class EditorSnapshot(
    val workspace: String?,
    val activeFile: String?,
    val languageId: String? = null,
    val selection: String? = null,
    val selectionStartLine: Int? = null,
    val selectionEndLine: Int? = null,
    val activeText: String? = null,
    val openTabs: List<String> = emptyList(),
)
