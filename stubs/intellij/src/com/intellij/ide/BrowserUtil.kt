// Stand-in da plataforma IntelliJ: abre um link no navegador do sistema.
package com.intellij.ide

import com.intellij.openapi.diagnostic.Logger
import java.awt.Desktop
import java.net.URI

object BrowserUtil {
    @JvmStatic
    fun browse(url: String) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(url))
            } else {
                ProcessBuilder("xdg-open", url).start()
            }
        } catch (e: Exception) {
            Logger.getInstance(BrowserUtil::class.java).warn("não foi possível abrir $url: ${e.message}")
        }
    }
}
