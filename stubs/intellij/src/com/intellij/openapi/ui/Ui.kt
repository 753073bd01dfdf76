// Stand-in da plataforma IntelliJ: painel de configurações com campos ligados a propriedades, e
// diálogos de pergunta (JOptionPane).
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.GridBagLayout
import javax.swing.Icon
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.UIManager

class DialogPanel : JPanel(GridBagLayout()) {
    internal class Binding(val reset: () -> Unit, val isModified: () -> Boolean, val apply: () -> Unit)

    internal val bindings = mutableListOf<Binding>()

    fun reset() = bindings.forEach { it.reset() }
    fun isModified() = bindings.any { it.isModified() }
    fun apply() = bindings.forEach { it.apply() }
}

object Messages {
    const val YES = 0
    const val NO = 1

    @JvmStatic
    fun getWarningIcon(): Icon? = UIManager.getIcon("OptionPane.warningIcon")

    /** YES, NO, ou -1 se o diálogo for fechado sem resposta. */
    @JvmStatic
    fun showYesNoDialog(project: Project?, message: String, title: String, yesText: String, noText: String, icon: Icon?): Int =
        JOptionPane.showOptionDialog(null, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, icon, arrayOf(yesText, noText), noText)
}
