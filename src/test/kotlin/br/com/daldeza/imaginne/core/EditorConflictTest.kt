/*
 * Checks EditorConflict.evaluate, which compares the editor's document state with the base text a
 * write was prepared against. It gives DIRTY for unsaved buffers, and for other mismatches either
 * Clean or DIVERGENT, by full text, hash or prefix. It also checks which reason denyParams sends.
 */
package br.com.daldeza.imaginne.core

import br.com.daldeza.imaginne.core.sync.EditorConflict
import br.com.daldeza.imaginne.core.sync.EditorConflict.DocumentState
import br.com.daldeza.imaginne.core.sync.EditorConflict.Kind
import br.com.daldeza.imaginne.core.sync.EditorConflict.Verdict
import br.com.daldeza.imaginne.core.sync.EditorConflict.WriteBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class EditorConflictTest {
    /**
     * Gives null for any verdict that is not a Conflict, such as Clean.
     */
    private fun kind(v: Verdict) = (v as? Verdict.Conflict)?.kind

    @Test
    fun `buffer nao salvo bloqueia antes de qualquer base`() {
        // An unsaved buffer is a conflict even with no base to compare.
        assertEquals(Kind.DIRTY, kind(EditorConflict.evaluate(DocumentState("x", unsaved = true), null)))
        // With no document state, the verdict is Clean whatever the base says.
        assertEquals(Verdict.Clean, EditorConflict.evaluate(null, WriteBase("y", false, null, false)))
    }

    @Test
    fun `texto completo compara normalizado, diferente diverge`() {
        // The document has a BOM and a CRLF, yet it matches the plain "a\nb" base after
        // normalization.
        val doc = DocumentState("\uFEFFa\r\nb", unsaved = false)
        assertEquals(Verdict.Clean, EditorConflict.evaluate(doc, WriteBase("a\nb", false, null, false)))
        assertEquals(Kind.DIVERGENT, kind(EditorConflict.evaluate(doc, WriteBase("a\nc", false, null, false))))
    }

    @Test
    fun `truncado confere pelo hash aceitando separador do documento, senao pelo prefixo`() {
        val doc = DocumentState("a\nb", unsaved = false, lineSeparator = "\r\n")
        // The hash is taken over the document text joined with its own CRLF separator, and
        // uppercased, so hex case does not matter.
        val crlf = EditorConflict.sha256Hex("a\r\nb".toByteArray()).uppercase()
        assertEquals(Verdict.Clean, EditorConflict.evaluate(doc, WriteBase("a", true, crlf, false)))
        assertEquals(Kind.DIVERGENT, kind(EditorConflict.evaluate(doc, WriteBase("a", true, "00", false))))
        // With no hash, a truncated base is judged by prefix. "a\nbZ" passes against "a\nb", while
        // "x\nb" differs from its first character.
        assertEquals(Verdict.Clean, EditorConflict.evaluate(doc, WriteBase("a\nbZ", true, null, false)))
        assertEquals(Kind.DIVERGENT, kind(EditorConflict.evaluate(doc, WriteBase("x\nb", true, null, false))))
    }

    @Test
    fun `deny usa o codigo ou a frase conforme o motor conhece editor_conflict`() {
        // The third argument chooses between the "editor_conflict" code and ENGINE_PHRASE as the
        // deny reason.
        assertEquals("editor_conflict", EditorConflict.denyParams("s", "r", true)["reason"])
        assertEquals(EditorConflict.ENGINE_PHRASE, EditorConflict.denyParams("s", "r", false)["reason"])
    }
}
