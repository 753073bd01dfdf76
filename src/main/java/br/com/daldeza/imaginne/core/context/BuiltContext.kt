package br.com.daldeza.imaginne.core.context

/** Resultado de [ContextBuilder.build]: o bloco `context` da requisição, o texto de abas
 *  para prefixar à mensagem e o rótulo de escopo. */
data class BuiltContext(
    val messageContext: Map<String, Any?>,
    val extras: String,
    val label: String,
)
