package br.com.daldeza.imaginne.core.protocol

/**
 * Erro devolvido pelo `imaginne serve` para um request. [code] é o discriminador
 * do erro; a mensagem cai para [code] quando vem em branco.
 */
class ProtocolException(
    /** Discriminador do erro. */
    val code: String,
    message: String,
    val reason: String = "",
    val data: Map<String, Any?>? = null,
) : RuntimeException(message.ifBlank { code })
