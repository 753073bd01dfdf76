/*
 * Test-only startup hook that acts only when the property imaginne.e2e.openToolWindow is exactly
 * "true". It then opens the comma-separated relative paths from imaginne.e2e.openFiles in the
 * editor and focuses the tool window. The UI work is posted with invokeLater and dropped if the
 * project is disposed first.
 */
package br.com.daldeza.imaginne.ide.e2e

import br.com.daldeza.imaginne.ide.actions.TOOL_WINDOW_ID
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindowManager
import java.nio.file.Path

/**
 * Hook de E2E: ao subir o projeto, abre os arquivos pedidos no editor e abre o
 * painel. Tudo atrás de propriedades de sistema, ausentes fora do harness, logo
 * no-op em produção.
 */
class E2eStartupActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        if (System.getProperty("imaginne.e2e.openToolWindow") != "true") return
        // For example, " a.kt, ,b/c.kt" becomes [a.kt, b/c.kt], and a missing property yields an
        // empty list, so only the panel opens.
        val files = (System.getProperty("imaginne.e2e.openFiles") ?: "")
            .split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        ApplicationManager.getApplication().invokeLater({
            val base = project.basePath
            if (base != null) {
                for (rel in files) {
                    // Paths resolve against the project base after a refresh. Files still not
                    // found are skipped, and a null basePath skips all of them.
                    val vFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Path.of(base, rel))
                        ?: continue
                    // Passing false opens the file without focusing its editor.
                    FileEditorManager.getInstance(project).openFile(vFile, false)
                }
            }
            ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)?.activate(null, true)
        }, project.disposed)
    }
}
