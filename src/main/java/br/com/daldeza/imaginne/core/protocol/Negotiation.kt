/*
 * Decides from a health report whether the client can operate against the installed plugin.
 * evaluate checks the protocol version and the required capability names together. If both pass,
 * it returns Ready with optional Features derived from the same report. Otherwise it returns
 * UpdateRequired with a user-facing message explaining each failed check.
 */
package br.com.daldeza.imaginne.core.protocol

/**
 * Negociação derivada do `/health` (contrato v2).
 *
 * Só `protocol` e as `capabilities` **exigidas** decidem entre [Result.Ready] e
 * [Result.UpdateRequired]; as demais capabilities só ligam [Features] opcionais.
 */
object Negotiation {

    /** O protocolo que o plugin precisa para o cliente operar. */
    const val REQUIRED_PROTOCOL = 2

    /** Capabilities sem as quais o cliente não opera. */
    val REQUIRED_CAPABILITIES = listOf(
        "session",
        "streaming",
        "cancel",
        "surface",
        "local_policy",
    )

    sealed class Result {
        data class Ready(val health: HealthInfo, val features: Features) : Result()
        data class UpdateRequired(val health: HealthInfo, val message: String) : Result()
    }

    /** Funcionalidades **opcionais** — liga/desliga a UI por capability, sem versão. */
    data class Features(
        /** controle remoto do CLI (`live_control`). */
        val remoteControl: Boolean,

        /** mudar modelo mid-session. */
        val setModel: Boolean,

        /** motivo do conflito com o editor. */
        val editorConflictReason: Boolean,

        /** hash-base em write. */
        val writeBaseHash: Boolean,

        /** motivo da recusa de tool. */
        val denialReason: Boolean,

        /** retomada de sessão anterior. */
        val resume: Boolean,

        /** consentimento. */
        val consent: Boolean,

        /** lista de modelos. */
        val modelsList: Boolean = false,
    ) {
        companion object {
            /**
             * Each flag is true only when the report has that exact capability name, so
             * capabilities that are not reported simply switch their feature off.
             */
            fun from(h: HealthInfo) = Features(
                remoteControl = h.has("live_control"),
                setModel = h.has("set_model"),
                editorConflictReason = h.has("editor_conflict_reason"),
                writeBaseHash = h.has("write_base_hash"),
                denialReason = h.has("denial_reason"),
                resume = h.has("resume"),
                consent = h.has("consent"),
                modelsList = h.has("models_list"),
            )
        }
    }

    fun evaluate(h: HealthInfo): Result {
        // The missing list keeps the order of REQUIRED_CAPABILITIES, so the message names them in
        // that order.
        val missing = REQUIRED_CAPABILITIES.filterNot { h.has(it) }
        // A protocol newer than REQUIRED_PROTOCOL is accepted, so only older versions fail this
        // check.
        val ok = h.protocolVersion >= REQUIRED_PROTOCOL && missing.isEmpty()
        if (ok) return Result.Ready(h, Features.from(h))

        // Both reasons can appear together. For example, protocol 1 without cancel gives
        // "protocolo v1 (o plugin precisa do v2); sem cancel".
        val why = buildList {
            if (h.protocolVersion < REQUIRED_PROTOCOL) {
                add("protocolo v${h.protocolVersion} (o plugin precisa do v$REQUIRED_PROTOCOL)")
            }
            if (missing.isNotEmpty()) add("sem ${missing.joinToString(", ")}")
        }.joinToString("; ")

        // Only an empty version becomes "?", so a blank version with spaces is shown as it is.
        val installed = h.version.ifEmpty { "?" }
        return Result.UpdateRequired(
            h,
            "O Imaginne $installed instalado ainda não fala com o IntelliJ ($why). "
                + "Atualize com `imaginne update` (ou reinstale) e clique em «Tentar de novo».",
        )
    }
}
