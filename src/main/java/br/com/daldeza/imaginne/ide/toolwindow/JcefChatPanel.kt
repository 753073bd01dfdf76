/*
 * Shows the UI page in an embedded browser and carries messages both ways. The page calls
 * window.imaginneHost.postMessage, which stringifies the message and fires the JS query, and the
 * query's handler hands the text to onMessage. The IDE calls post, which serializes a map and
 * passes it to window.__imaginneDeliver, but only while pageReady is set. Each main-frame load
 * start clears pageReady, the bridge is injected at load end, and a short ui.ready message from
 * the page sets it again. Requests limits navigation and loading to plugin-packaged files.
 */
package br.com.daldeza.imaginne.ide.toolwindow

import br.com.daldeza.imaginne.core.chat.UiSink
import br.com.daldeza.imaginne.core.json.Json
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefJSQuery
import javax.swing.JComponent
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.handler.CefResourceHandler
import org.cef.handler.CefResourceRequestHandler
import org.cef.handler.CefResourceRequestHandlerAdapter
import org.cef.misc.BoolRef
import org.cef.network.CefRequest

/**
 * Tela do Imaginne dentro de um navegador embutido (JCEF).
 */
class JcefChatPanel(
    parent: Disposable,
    /** Recebe o texto que a tela postar (objeto serializado). */
    private val onMessage: (String) -> Unit,
) : UiSink, Disposable {

    private val log = Logger.getInstance(JcefChatPanel::class.java)

    private val browser = JBCefBrowser()
    private val query = JBCefJSQuery.create(browser)

    /**
     * Volatile because browser callbacks write it and post reads it, and these need not run on the
     * same thread.
     */
    @Volatile
    private var pageReady = false

    init {
        // Disposing the parent disposes this panel, and with it the query and browser registered
        // as its children.
        Disposer.register(parent, this)
        Disposer.register(this, query)
        Disposer.register(this, browser)

        // Tela -> serviço. Devolve null: a tela não recebe resposta.
        query.addHandler { payload -> onPagePayload(payload); null }

        // Recursos locais do plugin são servidos por nós; todo o resto é bloqueado.
        browser.jbCefClient.addRequestHandler(Requests(), browser.cefBrowser)

        browser.jbCefClient.addLoadHandler(object : CefLoadHandlerAdapter() {
            override fun onLoadStart(b: CefBrowser?, frame: CefFrame?, transitionType: CefRequest.TransitionType?) {
                // A new main-frame load drops readiness, so post discards messages until the new
                // page reports ready; subframe loads are ignored.
                if (frame?.isMain == true) pageReady = false
            }
            override fun onLoadEnd(b: CefBrowser?, frame: CefFrame?, httpStatusCode: Int) {
                if (frame?.isMain == true) injectBridge()
            }
            override fun onLoadError(b: CefBrowser?, frame: CefFrame?, errorCode: CefLoadHandler.ErrorCode?, errorText: String?, failedUrl: String?) {
                if (frame?.isMain == true) {
                    log.warn("a tela do Imaginne não carregou: $errorCode $errorText")
                }
            }
        }, browser.cefBrowser)

        browser.loadURL(PluginResources.BASE_URL + "index.html")
    }

    val component: JComponent get() = browser.component

    private fun onPagePayload(payload: String) {
        // Readiness is set only for payloads under 200 characters that contain the quoted token
        // ui.ready, such as the 19-character {"type":"ui.ready"}. Every payload still goes to
        // onMessage.
        if (payload.length < 200 && payload.contains("\"ui.ready\"")) pageReady = true
        onMessage(payload)
    }

    /** Cria `window.imaginneHost` e `window.__imaginneDeliver` na página. */
    private fun injectBridge() {
        // The returned script sends the JS variable named payload to the query, which is why
        // postMessage declares that variable just before splicing it in.
        val send = query.inject("payload")
        // The early return keeps a repeated injection from discarding listeners, and a throwing
        // listener is logged without stopping the rest.
        val js = """
            (function () {
              if (window.imaginneHost) { return; }
              var listeners = [];
              window.imaginneHost = {
                kind: 'jetbrains',
                postMessage: function (msg) { var payload = JSON.stringify(msg); $send },
                onMessage: function (cb) { if (typeof cb === 'function') { listeners.push(cb); } }
              };
              window.__imaginneDeliver = function (msg) {
                for (var i = 0; i < listeners.length; i++) {
                  try { listeners[i](msg); } catch (e) { if (window.console) { console.error(e); } }
                }
              };
              window.dispatchEvent(new CustomEvent('imaginne-host-ready'));
            })();
        """.trimIndent()
        browser.cefBrowser.executeJavaScript(js, PluginResources.BASE_URL, 0)
    }

    override fun post(message: Map<String, Any?>) {
        // Messages posted before the page is ready are dropped, not queued.
        if (!pageReady) return // a tela ainda não está pronta
        // The JSON text is spliced in as a JS expression, and the && guard skips the call if the
        // deliver function is not defined yet.
        val json = Json.stringify(message)
        browser.cefBrowser.executeJavaScript(
            "window.__imaginneDeliver && window.__imaginneDeliver($json);",
            PluginResources.BASE_URL, 0,
        )
    }

    override fun dispose() {
        pageReady = false
    }

    /** Política de rede da tela. */
    private class Requests : CefRequestHandlerAdapter() {

        /**
         * Returning true cancels the navigation. A missing request is cancelled and plugin URLs
         * load. Http or https links clicked by the user open in the system browser while the
         * embedded one stays put.
         */
        override fun onBeforeBrowse(browser: CefBrowser?, frame: CefFrame?, request: CefRequest?, userGesture: Boolean, isRedirect: Boolean): Boolean {
            val url = request?.url ?: return true
            if (url.startsWith(PluginResources.BASE_URL)) return false // deixe o navegador carregar
            // Links abrem no navegador padrão; qualquer outra coisa fica bloqueada.
            if (userGesture && (url.startsWith("https://") || url.startsWith("http://"))) {
                Logger.getInstance(JcefChatPanel::class.java).info("navegação fora da tela aberta no navegador do sistema")
                BrowserUtil.browse(url)
            }
            return true
        }

        override fun getResourceRequestHandler(browser: CefBrowser?, frame: CefFrame?, request: CefRequest?, isNavigation: Boolean, isDownload: Boolean, requestInitiator: String?, disableDefaultHandling: BoolRef?): CefResourceRequestHandler {
            val url = request?.url ?: ""
            // Any resource not under the base URL, including a request with no URL, gets BLOCK;
            // plugin URLs get a fresh PluginResourceHandler per request.
            if (!url.startsWith(PluginResources.BASE_URL)) return BLOCK
            return object : CefResourceRequestHandlerAdapter() {
                override fun getResourceHandler(b: CefBrowser?, f: CefFrame?, r: CefRequest?): CefResourceHandler = PluginResourceHandler(r?.url ?: "")
            }
        }

        companion object {
            private val BLOCK: CefResourceRequestHandler = object : CefResourceRequestHandlerAdapter() {
                // Returning true from onBeforeResourceLoad cancels the load before any handler
                // runs.
                override fun onBeforeResourceLoad(browser: CefBrowser?, frame: CefFrame?, request: CefRequest?): Boolean = true
                override fun getResourceHandler(b: CefBrowser?, f: CefFrame?, r: CefRequest?): CefResourceHandler? = PluginResourceHandler("")
            }
        }
    }
}
