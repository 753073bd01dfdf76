/*
 * Supplies the engine Process; launch may throw IOException.
 */
package br.com.daldeza.imaginne.core.protocol

import java.io.IOException

/**
 * Como o cliente obtém o processo do motor.
 */
fun interface EngineLauncher {
    @Throws(IOException::class)
    fun launch(): Process
}
