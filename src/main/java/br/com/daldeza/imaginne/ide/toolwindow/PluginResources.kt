/*
 * Turns a browser URL under BASE_URL into a file read from the plugin's classpath under ROOT,
 * along with its mime type, and returns null for anything else. It also holds the CSP that
 * PluginResourceHandler attaches to each response.
 */
package br.com.daldeza.imaginne.ide.toolwindow

import java.net.URI
import kotlin.text.Regex

/**
 * Lê os recursos da tela a partir do classloader do plugin.
 */
object PluginResources {

    const val BASE_URL = "http://imaginne-ide-ui.invalid/"
    private const val ROOT = "/imaginne-ide-ui/"

    /** Um nome de recurso nunca pode sair da pasta da tela: raiz, estáticos e mais nada. */
    private val SAFE_PATH = Regex("^(index\\.html|css/[a-z0-9._-]+\\.css|js/[a-z0-9._-]+\\.js)$")

    /** Política aplicada a cada recurso servido. */
    const val CSP = "default-src 'none'; script-src 'self'; style-src 'self'; " +
        "img-src 'self' data:; font-src 'self'; connect-src 'none'; " +
        "media-src 'none'; object-src 'none'; frame-src 'none'; base-uri 'none'; form-action 'none'"

    data class Resource(val bytes: ByteArray, val mime: String)

    /** Recurso do plugin, ou null. null vira 404. */
    fun load(url: String): Resource? {
        if (!url.startsWith(BASE_URL)) return null
        val rawPath = try {
            URI(url).path.orEmpty().removePrefix("/")
        } catch (e: Exception) {
            return null
        }
        /**
         * The bare base URL maps to index.html. URI.path drops any query, so a trailing ?v=1 does
         * not affect the match.
         */
        val path = if (rawPath.isEmpty()) "index.html" else rawPath
        if (!SAFE_PATH.matches(path)) return null

        val stream = PluginResources::class.java.getResourceAsStream(ROOT + path) ?: return null
        val bytes = stream.use { it.readAllBytes() }
        val mime = when {
            path.endsWith(".html") -> "text/html"
            path.endsWith(".css") -> "text/css"
            path.endsWith(".js") -> "text/javascript"
            else -> "application/octet-stream"
        }
        return Resource(bytes, mime)
    }
}
