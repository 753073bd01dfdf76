package br.com.daldeza.imaginne.core.protocol

/** One serve-mode lifecycle event. */
data class ServeEvent(
    val name: String,
    val sessionId: String,
    val data: Map<String, Any?>,
)
