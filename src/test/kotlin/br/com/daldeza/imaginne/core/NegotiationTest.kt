/*
 * Builds HealthInfo from maps and checks Negotiation.evaluate. Either the result is Ready with
 * optional features switched on, or it is UpdateRequired with a message that names each reason.
 */
package br.com.daldeza.imaginne.core

import br.com.daldeza.imaginne.core.protocol.HealthInfo
import br.com.daldeza.imaginne.core.protocol.Negotiation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NegotiationTest {
    /**
     * Only the version, protocol version and capability list go in. A null protocol tests what
     * happens when the field is absent.
     */
    private fun health(protocol: Any?, vararg caps: String) = HealthInfo.parse(
        mapOf("version" to "1.2.0", "protocol_version" to protocol, "capabilities" to caps.toList()),
    )

    private val required = Negotiation.REQUIRED_CAPABILITIES.toTypedArray()

    @Test
    fun `protocolo 2 com as capabilities exigidas fica pronto e liga as opcionais presentes`() {
        val r = Negotiation.evaluate(health(2L, *required, "live_control", "models_list"))
        val f = (r as Negotiation.Result.Ready).features
        // Each optional capability passed in turns on its feature. setModel stays off because its
        // capability was not listed.
        assertTrue(f.remoteControl && f.modelsList)
        assertFalse(f.setModel)
    }

    @Test
    fun `falta de capability ou protocolo antigo pede atualizacao nomeando cada motivo`() {
        // Every required capability except cancel is given, and the message must name exactly that
        // missing one.
        val noCancel = Negotiation.evaluate(health(3L, *(required.filter { it != "cancel" }.toTypedArray())))
        assertTrue((noCancel as Negotiation.Result.UpdateRequired).message.contains("(sem cancel)"), noCancel.message)
        // A missing protocol_version counts as 1.
        val old = Negotiation.evaluate(health(null, *required)) as Negotiation.Result.UpdateRequired
        assertTrue(old.message.contains("protocolo v1 (o plugin precisa do v2)"), old.message)
        // The missing version is stored as 1 in the parsed health, not only shown in the message.
        assertEquals(1, old.health.protocolVersion)
    }
}
