/*
 * Registers the tool window through its factory and activates it on the EDT. With the binary path
 * pointing nowhere, it checks that the Swing panel shows a no_binary status coming back from the
 * controller.
 */
package br.com.daldeza.imaginne.ide.toolwindow

import br.com.daldeza.imaginne.ide.ImaginneProjectService
import br.com.daldeza.imaginne.ide.settings.ImaginneSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.Container
import java.nio.file.Path
import javax.swing.JLabel
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ImaginneToolWindowFactoryTest {
    @TempDir lateinit var dir: Path

    /**
     * Collects label texts at any depth. A JLabel is taken as it is, and its own children are not
     * searched.
     */
    private fun labels(c: Container): List<String> =
        c.components.flatMap { if (it is JLabel) listOf(it.text) else if (it is Container) labels(it) else emptyList() }

    @Test
    fun `painel Swing manda ui_ready e mostra o status que o controlador devolve`() {
        System.setProperty("idea.config.path", dir.resolve("config").toString())
        // A missing binary makes the controller answer with the no_binary status that is asserted
        // below.
        ImaginneSettings.getInstance().state.binaryPath = dir.resolve("nao-existe").toString()
        val project = Project(dir.toString())
        try {
            val tw = ToolWindowManager.getInstance(project).registerToolWindow("Imaginne", ImaginneToolWindowFactory())
            // Activation runs on the EDT, where the factory builds the panel.
            SwingUtilities.invokeAndWait { tw.activate(null, true) }
            ImaginneProjectService.getInstance(project).controller.awaitIdle()
            // The empty task waits for anything the controller queued on the EDT, so the status
            // label is set before it is read.
            SwingUtilities.invokeAndWait { }
            val shown = labels(tw.contentManager.contents.single().component)
            assertTrue(shown.any { it.startsWith("no_binary: ") }, shown.toString())
        } finally {
            project.close()
        }
    }
}
