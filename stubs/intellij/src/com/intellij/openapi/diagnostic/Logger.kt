// Stand-in da plataforma IntelliJ: log por classe, escrito pelo java.util.logging.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val log: java.util.logging.Logger) {
    fun debug(message: String) = log.fine(message)
    fun info(message: String) = log.info(message)
    fun warn(message: String) = log.warning(message)

    companion object {
        @JvmStatic
        fun getInstance(cls: Class<*>) = Logger(java.util.logging.Logger.getLogger(cls.name))
    }
}
