/*
 * Action that flips the controller's remote-control mode and then focuses the panel. It returns
 * silently when the event has no project.
 */
package br.com.daldeza.imaginne.ide.actions

import br.com.daldeza.imaginne.ide.ImaginneProjectService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/**
 * Liga/desliga o controle remoto e mostra o painel.
 */
class ToggleRemoteControlAction : DumbAwareAction() {

    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = e.project != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        ImaginneProjectService.getInstance(project).controller.toggleRemoteControl()
        // The panel is activated after the toggle on both switches, on and off, so the toggle
        // always runs before focus moves.
        activate(project)
    }
}
