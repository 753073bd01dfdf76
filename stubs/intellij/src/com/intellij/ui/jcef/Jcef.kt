// Stand-in da plataforma IntelliJ: aqui não roda Chromium, então o JCEF é dado como não suportado
// e criar um navegador falha; o plugin verifica isSupported() e usa o painel Swing.
package com.intellij.ui.jcef

import com.intellij.openapi.Disposable
import javax.swing.JComponent
import org.cef.browser.CefBrowser
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefRequestHandler

object JBCefApp {
    @JvmStatic
    fun isSupported() = false
}

private fun unsupported(): Nothing = throw IllegalStateException("JCEF não é suportado neste host")

class JBCefClient internal constructor() {
    fun addRequestHandler(handler: CefRequestHandler, browser: CefBrowser): Unit = unsupported()
    fun addLoadHandler(handler: CefLoadHandler, browser: CefBrowser): Unit = unsupported()
}

open class JBCefBrowserBase : Disposable {
    init {
        if (!JBCefApp.isSupported()) unsupported()
    }

    val cefBrowser: CefBrowser get() = unsupported()
    val jbCefClient: JBCefClient get() = unsupported()
    val component: JComponent get() = unsupported()

    fun loadURL(url: String): Unit = unsupported()
    override fun dispose() {}
}

class JBCefBrowser : JBCefBrowserBase()

class JBCefJSQuery private constructor() : Disposable {
    fun addHandler(handler: (String) -> Any?): Unit = unsupported()
    fun inject(queryResult: String): String = unsupported()
    override fun dispose() {}

    companion object {
        @JvmStatic
        fun create(browser: JBCefBrowserBase): JBCefJSQuery = unsupported()
    }
}
