/*
 * Builds a HealthInfo from the engine's health result map and answers capability checks against
 * the reported set.
 */
package br.com.daldeza.imaginne.core.protocol

import br.com.daldeza.imaginne.core.json.int_
import br.com.daldeza.imaginne.core.json.str
import br.com.daldeza.imaginne.core.json.strings

/** Resposta de health do motor. */
data class HealthInfo(
    val version: String,
    val engineVersion: String,
    val status: String,
    val protocolVersion: Int,
    val capabilities: Set<String>,
) {
    /**
     * Exact, case-sensitive match against the reported capability names.
     */
    fun has(capability: String): Boolean = capability in capabilities

    companion object {
        /**
         * When int_ gives null, protocolVersion defaults to 1; duplicate capability names collapse
         * into one set entry.
         */
        fun parse(result: Map<String, Any?>): HealthInfo = HealthInfo(
            version = str(result, "version"),
            engineVersion = str(result, "engine_version"),
            status = str(result, "status"),
            protocolVersion = int_(result, "protocol_version") ?: 1,
            capabilities = strings(result, "capabilities").toSet(),
        )
    }
}
