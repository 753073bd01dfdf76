// Stand-in da plataforma IntelliJ: janelas de ferramentas, cada uma numa JFrame própria cujo
// conteúdo a fábrica cria na primeira ativação.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager
import com.intellij.openapi.util.Disposer
import java.awt.GraphicsEnvironment
import javax.swing.JFrame

interface ToolWindowFactory {
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

class ToolWindow internal constructor(val id: String, private val project: Project, private val factory: ToolWindowFactory) {
    val contentManager = ContentManager()
    private var frame: JFrame? = null

    /** Cria o conteúdo se preciso e, havendo tela, mostra a janela na borda direita. */
    fun activate(runnable: Runnable?, autoFocus: Boolean) {
        if (contentManager.contents.isEmpty()) factory.createToolWindowContent(project, this)
        if (!GraphicsEnvironment.isHeadless()) {
            // IntelliJ docks tool windows in the project frame, while here each one gets its own
            // 560-pixel-wide frame at the screen's right edge, made once and reused.
            val f = frame ?: JFrame(id).also {
                frame = it
                it.contentPane = contentManager.component
                val screen = it.graphicsConfiguration.bounds
                it.setBounds(screen.x + screen.width - 560, screen.y, 560, minOf(screen.height, 760))
            }
            f.isVisible = true
            if (autoFocus) f.toFront()
        }
        runnable?.run()
    }

    internal fun close() {
        frame?.dispose()
        Disposer.dispose(contentManager)
    }
}

@Service(Service.Level.PROJECT)
class ToolWindowManager(private val project: Project) : Disposable {
    private val windows = LinkedHashMap<String, ToolWindow>()

    fun registerToolWindow(id: String, factory: ToolWindowFactory) =
        ToolWindow(id, project, factory).also { windows[id] = it }

    fun getToolWindow(id: String): ToolWindow? = windows[id]

    override fun dispose() = windows.values.forEach { it.close() }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
    }
}
