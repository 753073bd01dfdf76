/*
 * Menu and toolbar action that asks the project's controller to cancel the turn in progress. It is
 * enabled whenever a project is present and returns silently without one.
 */
package br.com.daldeza.imaginne.ide.actions

import br.com.daldeza.imaginne.ide.ImaginneProjectService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/**
 * Cancela o turno em curso.
 */
class CancelTurnAction : DumbAwareAction() {

    /**
     * Updating on a background thread is enough here, since update only reads the event's project.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = e.project != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        ImaginneProjectService.getInstance(project).controller.cancelTurn()
    }
}
