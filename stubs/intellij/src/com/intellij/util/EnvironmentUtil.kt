// Stand-in da plataforma IntelliJ: o ambiente é o do próprio processo do host.
package com.intellij.util

object EnvironmentUtil {
    @JvmStatic
    fun getEnvironmentMap(): Map<String, String> = System.getenv()
}
