package br.com.daldeza.imaginne.core.protocol

/** Configuração do cliente. */
data class ServeClientConfig(
    /** Timeout padrão de um request sem um override por método. */
    val defaultTimeoutMs: Long = 30_000,

    /** Overrides por método. */
    val timeoutsMs: Map<String, Long> = mapOf(
        "session.start" to 120_000L,
        "live_control.enable" to 45_000L,
        "health" to 20_000L,
    ),

    /** Tentativas de reconexão antes de desistir. */
    val maxReconnectAttempts: Int = 5,

    /** Base do atraso entre reconexões. */
    val reconnectBaseDelayMs: Long = 3_000,

    /** Quanto esperar o `exit` educado antes do `kill()`. */
    val gracefulExitMs: Long = 1_500,

    /** Margem depois do kill até a desistência. */
    val killEscalationMs: Long = 3_000,
)
