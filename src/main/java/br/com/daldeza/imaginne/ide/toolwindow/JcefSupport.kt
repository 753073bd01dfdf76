/*
 * Reports whether the embedded browser can run, turning any failure of the check into false so the
 * Swing panel is used instead.
 */
package br.com.daldeza.imaginne.ide.toolwindow

import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.jcef.JBCefApp

object JcefSupport {

    private val log = Logger.getInstance(JcefSupport::class.java)

    /** Diz se o JCEF pode ser usado nesta IDE; se não, usa-se o painel Swing. */
    fun isAvailable(): Boolean = try {
        JBCefApp.isSupported()
    } catch (e: LinkageError) {
        log.info("JCEF ausente nesta IDE (${e.javaClass.simpleName}); usando o painel Swing")
        false
    } catch (e: Exception) {
        log.info("JCEF indisponível: ${e.message}; usando o painel Swing")
        false
    }
}
