// Stand-in da plataforma IntelliJ: página de configurações e o diálogo que a mostra.
package com.intellij.openapi.options

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import javax.swing.JComponent
import javax.swing.JOptionPane

abstract class BoundConfigurable(val displayName: String) {
    abstract fun createPanel(): DialogPanel

    private val panel by lazy { createPanel() }

    fun createComponent(): JComponent = panel.also { it.reset() }
    fun isModified() = panel.isModified()
    fun apply() = panel.apply()
    fun reset() = panel.reset()
}

class ShowSettingsUtil private constructor() {
    /** Diálogo modal; OK grava as mudanças e salva as configurações. */
    fun showSettingsDialog(project: Project?, configurableClass: Class<out BoundConfigurable>) {
        // IntelliJ opens the whole settings dialog at the registered page, while this stub builds
        // a fresh instance and shows only it.
        val c = configurableClass.getDeclaredConstructor().newInstance()
        val answer = JOptionPane.showConfirmDialog(null, c.createComponent(), "Configurações — ${c.displayName}",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
        if (answer == JOptionPane.OK_OPTION && c.isModified()) {
            c.apply()
            ApplicationManager.getApplication().saveSettings()
        }
    }

    companion object {
        private val instance = ShowSettingsUtil()

        @JvmStatic
        fun getInstance() = instance
    }
}
