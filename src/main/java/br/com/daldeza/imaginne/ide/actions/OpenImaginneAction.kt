/*
 * Action that opens the Imaginne tool window through the shared activate helper. It returns
 * silently if the event carries no project.
 */
package br.com.daldeza.imaginne.ide.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/**
 * Abre o chat do Imaginne na tool window.
 */
class OpenImaginneAction : DumbAwareAction() {

    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    /**
     * Being a DumbAwareAction, it stays available during indexing, because its enabled state
     * depends only on a project being present.
     */
    override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = e.project != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        activate(project)
    }
}
