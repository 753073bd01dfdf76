/*
 * Shared helper the actions use to open and focus the tool window by its ID. It does nothing if no
 * window is registered under that ID.
 */
package br.com.daldeza.imaginne.ide.actions

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager

/** ID da tool window. */
const val TOOL_WINDOW_ID = "Imaginne"

/** Abre e dá foco ao painel. */
fun activate(project: Project) {
    ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)?.activate(null, true)
}
