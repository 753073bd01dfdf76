// Stand-in da plataforma IntelliJ: o pouco da DSL de formulários que o plugin usa (linhas com
// rótulo, campo de texto ligado a uma propriedade, alinhamento e comentário).
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.GridBagConstraints
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.text.JTextComponent
import kotlin.reflect.KMutableProperty0

enum class AlignX { FILL }

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { Panel(it).init() }

class Panel internal constructor(private val dialog: DialogPanel) {
    private var rows = 0

    fun row(label: String, init: Row.() -> Unit): Row {
        fun at(x: Int, weight: Double) = GridBagConstraints().apply {
            gridx = x; gridy = rows; weightx = weight; anchor = GridBagConstraints.NORTHWEST
            fill = GridBagConstraints.HORIZONTAL; insets = Insets(4, 6, 4, 6)
        }
        val cell = JPanel(BorderLayout())
        dialog.add(JLabel(label), at(0, 0.0))
        dialog.add(cell, at(1, 1.0))
        rows++
        return Row(dialog, cell).apply(init)
    }
}

class Row internal constructor(private val dialog: DialogPanel, private val cell: JPanel) {
    fun textField(): Cell<JTextField> = Cell(JTextField(30), dialog, cell).also { cell.add(it.component, BorderLayout.WEST) }
}

class Cell<T : JComponent> internal constructor(val component: T, internal val dialog: DialogPanel, private val holder: JPanel) {
    /**
     * The argument is ignored: the component moves to the cell's centre and fills the width, and
     * FILL is the only value here.
     */
    fun align(align: AlignX): Cell<T> = apply { holder.add(component, BorderLayout.CENTER) }

    fun comment(comment: String): Cell<T> = apply {
        holder.add(JLabel("<html><body style='width:380px'>$comment</body></html>").apply {
            foreground = UIUtil.getContextHelpForeground()
        }, BorderLayout.SOUTH)
    }
}

fun <T : JTextComponent> Cell<T>.bindText(prop: KMutableProperty0<String>): Cell<T> = apply {
    dialog.bindings += DialogPanel.Binding({ component.text = prop.get() }, { component.text != prop.get() }, { prop.set(component.text) })
}
