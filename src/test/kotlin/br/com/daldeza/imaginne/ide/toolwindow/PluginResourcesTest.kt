/*
 * Loads the page at BASE_URL, then each file it references through href or src, checking their
 * MIME types. It also checks that paths escaping the resource folder, or URLs on another host,
 * load nothing.
 */
package br.com.daldeza.imaginne.ide.toolwindow

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.fail

class PluginResourcesTest {
    @Test
    fun `serve a pagina com o css e o js que ela referencia, e nada fora da pasta`() {
        val index = PluginResources.load(PluginResources.BASE_URL) ?: fail("index.html")
        assertEquals("text/html", index.mime)
        val html = String(index.bytes)
        // Cada arquivo referenciado pela página precisa existir com o tipo certo.
        val refs = Regex("""(?:href|src)="([^"]+)"""").findAll(html).map { it.groupValues[1] }.toList()
        // The referenced files must be non-empty and must together give exactly one CSS type and
        // one JavaScript type.
        assertEquals(setOf("text/css", "text/javascript"), refs.map { ref ->
            val r = PluginResources.load(PluginResources.BASE_URL + ref) ?: fail(ref)
            assert(r.bytes.isNotEmpty()) { ref }
            r.mime
        }.toSet())
        // Both ".." paths reach outside the folder and must give null, just like a URL on a
        // foreign host.
        assertNull(PluginResources.load(PluginResources.BASE_URL + "js/../../META-INF/plugin.xml"))
        assertNull(PluginResources.load(PluginResources.BASE_URL + "../META-INF/plugin.xml"))
        assertNull(PluginResources.load("http://outro.invalid/index.html"))
    }
}
