// Stand-in da plataforma IntelliJ: os componentes JB* são os do Swing.
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JLabel
import javax.swing.JScrollPane
import javax.swing.JTextArea

class JBLabel(text: String = "") : JLabel(text)

class JBScrollPane(view: Component) : JScrollPane(view)

class JBTextArea(rows: Int = 0, columns: Int = 0) : JTextArea(rows, columns)
