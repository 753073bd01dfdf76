package br.com.daldeza.imaginne.core.protocol

/** Opção de consentimento — id + rótulo. */
data class ConsentOption(val id: String, val label: String)
