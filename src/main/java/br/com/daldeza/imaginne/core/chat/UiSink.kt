package br.com.daldeza.imaginne.core.chat

/** Porta pela qual o controlador publica eventos à página. */
fun interface UiSink {
    /** Publica um evento à página; [message] é o corpo do evento. */
    fun post(message: Map<String, Any?>)
}
