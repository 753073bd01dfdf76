package br.com.daldeza.imaginne.core.protocol

/** Um request ficou sem resposta por tempo demais. */
class RequestTimeoutException(
    val method: String,
    val timeoutMs: Long,
) : RuntimeException("o Imaginne não respondeu a $method em ${timeoutMs / 1000} s")
