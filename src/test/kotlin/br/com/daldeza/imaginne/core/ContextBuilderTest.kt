/*
 * Builds EditorSnapshots and checks what ContextBuilder puts in the message context, the label and
 * the extras text. Three cases are covered: a selection with open tabs, a sensitive active file,
 * and a large file sent without a selection.
 */
package br.com.daldeza.imaginne.core

import br.com.daldeza.imaginne.core.context.ContextBuilder
import br.com.daldeza.imaginne.core.context.EditorSnapshot
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class ContextBuilderTest {
    @Test
    fun `selecao vai com faixa e rotulo, abas fora do workspace e sensiveis ficam de fora`() {
        val b = ContextBuilder.build(EditorSnapshot(
            workspace = "/ws", activeFile = "/ws/src/A.kt", languageId = "kotlin",
            selection = "val x = 1", selectionStartLine = 3, selectionEndLine = 4, activeText = "todo o arquivo",
            openTabs = listOf("/ws/src/A.kt", "/ws/.env", "/ws/.env.example", "/ws2/B.kt", "/ws/src/C.kt"),
        ))
        assertEquals("val x = 1", b.messageContext["selection"])
        assertEquals(mapOf("start_line" to 3, "end_line" to 4), b.messageContext["selection_range"])
        // When there is a selection, the whole active file is not sent under "files".
        assertFalse("files" in b.messageContext)
        // The label uses the path relative to the workspace plus the selected line range.
        assertEquals("src/A.kt L3–4", b.label)
        // From the five tabs, the active A.kt, the sensitive .env and the tab in /ws2 outside the
        // workspace are all dropped. .env.example and src/C.kt remain.
        assertEquals("\n\n[Open tabs]\n- .env.example\n- src/C.kt", b.extras)
    }

    @Test
    fun `arquivo ativo sensivel manda so o caminho`() {
        val b = ContextBuilder.build(EditorSnapshot("/ws", "/ws/config/id_rsa", selection = "CHAVE", activeText = "CHAVE"))
        // For a key file such as id_rsa, the selection and text are withheld, and only the
        // workspace and path are sent.
        assertEquals(mapOf("workspace" to "/ws", "active_file" to "/ws/config/id_rsa"), b.messageContext)
    }

    @Test
    fun `sem selecao o arquivo grande vai cortado no meio`() {
        val text = "a".repeat(40_000)
        val files = ContextBuilder.build(EditorSnapshot("/ws", "/ws/A.kt", activeText = text)).messageContext["files"] as List<*>
        val f = files.single() as Map<*, *>
        assertEquals(true, f["truncated"])
        // The marker says 7297 of the 40,000 characters were cut, so 32,703 characters of the
        // original remain.
        assertEquals(true, (f["content"] as String).contains("[7297 caracteres omitidos]"))
    }
}
