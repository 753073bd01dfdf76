package br.com.daldeza.imaginne.core.chat

import br.com.daldeza.imaginne.core.protocol.ServeClientConfig

/** Configuração do controlador. [platformUrl] é avaliado sob demanda. */
data class ControllerOptions(
    val platformUrl: () -> String = { "https://ai.platform.example" },
    val clientConfig: ServeClientConfig = ServeClientConfig(),
    val defaultModels: List<Pair<String, String>> = listOf(
        "nnumbers" to "nnumbers — versátil",
        "nnumbers-flash" to "nnumbers-flash — rápido",
        "nnumbers-code" to "nnumbers-code — código",
    ),
)
