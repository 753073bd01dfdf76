/*
 * Feeds maps parsed from JSON, or built by hand, to ControlRequest.parse. It checks the defaults
 * for missing fields, how the preview is decoded, and where consent options come from.
 */
package br.com.daldeza.imaginne.core

import br.com.daldeza.imaginne.core.json.Json
import br.com.daldeza.imaginne.core.protocol.ConsentOption
import br.com.daldeza.imaginne.core.protocol.ControlRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ControlRequestTest {
    @Test
    fun `pedido de escrita decodificado traz o preview com padroes`() {
        // No subtype or risk is given, so the next asserts see the defaults.
        val r = ControlRequest.parse(Json.parseObject("""{"request_id":"r1","tool_name":"write",
            "preview":{"path":"a.txt","original_text":"","proposed_text":"oi","is_new_file":true,"truncated":"true","base_sha256":"ab"}}"""))
        assertEquals("can_use_tool", r.subtype)
        assertEquals("medium", r.risk)
        assertFalse(r.isConsent)
        val p = r.preview!!
        assertEquals("oi", p.proposedText)
        assertTrue(p.isNewFile)
        // The string "true" does not count as true for truncated.
        assertFalse(p.truncated)
        assertEquals("ab", p.baseSha256)
        // A preview whose kind is "image" gives no preview at all.
        assertNull(ControlRequest.parse(mapOf("preview" to mapOf("kind" to "image"))).preview)
    }

    @Test
    fun `opcoes de consentimento vem do objeto consent antes das strings`() {
        val r = ControlRequest.parse(mapOf(
            "subtype" to "ask_user",
            "consent" to mapOf("options" to listOf(mapOf("id" to "sim"), mapOf("label" to "sem id"))),
            "options" to listOf("x"),
        ))
        assertTrue(r.isConsent)
        // Options from the consent object win over the plain "options" strings. An entry without
        // an id is dropped, and the label falls back to the id.
        assertEquals(listOf(ConsentOption("sim", "sim")), r.options)
        // With no consent object, each plain string becomes both the id and the label.
        assertEquals(listOf(ConsentOption("x", "x")), ControlRequest.parse(mapOf("options" to listOf("x"))).options)
    }
}
