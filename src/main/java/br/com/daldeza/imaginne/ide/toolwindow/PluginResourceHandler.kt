/*
 * Answers one browser request for a plugin-packaged file. The browser calls processRequest, then
 * getResponseHeaders, then readResponse until it returns false. These calls share the loaded
 * bytes, mime, status and read offset held in the fields.
 */
package br.com.daldeza.imaginne.ide.toolwindow

import org.cef.callback.CefCallback
import org.cef.handler.CefResourceHandlerAdapter
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse

/**
 * Entrega ao navegador os recursos da tela empacotados no plugin.
 */
class PluginResourceHandler(private val url: String) : CefResourceHandlerAdapter() {

    private var data: ByteArray = ByteArray(0)
    private var mime: String = "text/plain"
    private var status = 404
    private var offset = 0

    override fun processRequest(request: CefRequest?, callback: CefCallback?): Boolean {
        val r = PluginResources.load(url)
        if (r != null) {
            data = r.bytes
            mime = r.mime
            status = 200
        } else {
            // A missing or rejected file yields a 404 whose body is this text and whose mime stays
            // text/plain.
            data = "não encontrado".toByteArray()
            status = 404
        }
        // Continue tells the browser the headers are ready; returning true marks the request as
        // handled.
        callback?.Continue()
        return true
    }

    override fun getResponseHeaders(response: CefResponse?, responseLength: IntRef?, redirectUrl: StringRef?) {
        response?.mimeType = mime
        response?.status = status
        response?.statusText = if (status == 200) "OK" else "Not Found"
        response?.setHeaderByName("Content-Security-Policy", PluginResources.CSP, true)
        response?.setHeaderByName("X-Content-Type-Options", "nosniff", true)
        response?.setHeaderByName("Cache-Control", "no-store", true)
        if (mime.startsWith("text/")) response?.setHeaderByName("Content-Type", "$mime; charset=utf-8", true)
        responseLength?.set(data.size)
    }

    override fun readResponse(dataOut: ByteArray?, bytesToRead: Int, bytesRead: IntRef?, callback: CefCallback?): Boolean {
        val remaining = data.size - offset
        if (dataOut == null || remaining <= 0) {
            bytesRead?.set(0)
            return false
        }
        // Copies at most bytesToRead bytes per call. For example, 10000 bytes read 4096 at a time
        // arrive as 4096, 4096 and 1808, and the next call returns false to end the body.
        val n = minOf(bytesToRead, remaining)
        System.arraycopy(data, offset, dataOut, 0, n)
        offset += n
        bytesRead?.set(n)
        return true
    }

    override fun cancel() {}
}
