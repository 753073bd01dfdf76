package br.com.daldeza.imaginne.core.protocol

/** Ação que exige conexão chamada sem o cliente estar conectado. */
class NotConnectedException(message: String) : RuntimeException(message)
