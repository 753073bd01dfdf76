/*
 * Editor action that focuses the panel and hands the project's controller the snapshot of the
 * event's editor (its selection, or the whole active file) as pending context. It is enabled when
 * the event carries a project and an editor, and returns silently without them.
 */
package br.com.daldeza.imaginne.ide.actions

import br.com.daldeza.imaginne.ide.ImaginneProjectService
import br.com.daldeza.imaginne.ide.IntellijIdeHost
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAwareAction

/**
 * Pergunta ao Imaginne sobre o trecho selecionado no editor.
 */
class AskAboutSelectionAction : DumbAwareAction() {

    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = e.project != null && e.getData(CommonDataKeys.EDITOR) != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        // The panel opens first, so its view is attached before the controller posts to it.
        activate(project)
        ImaginneProjectService.getInstance(project).controller
            .askAboutSelection(IntellijIdeHost.snapshotFor(project, editor))
    }
}
