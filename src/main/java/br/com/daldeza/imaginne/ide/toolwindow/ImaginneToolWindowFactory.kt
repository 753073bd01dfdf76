/*
 * Builds the project's tool window content, picking the embedded-browser panel when JcefSupport
 * reports it usable and the Swing panel otherwise. Either panel forwards page messages to the
 * project service's onUiMessage and is attached to the service as its view under one shared
 * disposable. That disposable becomes the content's disposer, so closing the content tears the
 * panel down.
 */
package br.com.daldeza.imaginne.ide.toolwindow

import br.com.daldeza.imaginne.ide.ImaginneProjectService
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import javax.swing.JComponent

/**
 * Monta a janela de ferramentas: usa o painel JCEF quando disponível e,
 * se não, o painel Swing. O ciclo de vida do painel acompanha o conteúdo.
 */
class ImaginneToolWindowFactory : ToolWindowFactory, DumbAware {

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val service = ImaginneProjectService.getInstance(project)
        val lifetime = Disposer.newDisposable("Imaginne tool window")

        val component: JComponent
        if (JcefSupport.isAvailable()) {
            val panel = JcefChatPanel(lifetime) { message -> service.onUiMessage(message) }
            service.attachView(panel, lifetime)
            component = panel.component
        } else {
            val panel = SwingFallbackPanel { message -> service.onUiMessage(message) }
            service.attachView(panel, lifetime)
            // The Swing panel is started only after the service already holds it as its view.
            panel.start()
            component = panel.component
        }

        val content = ContentFactory.getInstance().createContent(component, "", false)
        content.setDisposer(lifetime)
        toolWindow.contentManager.addContent(content)
    }
}
