// Stand-in da plataforma IntelliJ: documento em memória (um PlainDocument do Swing, com quebras
// de linha "\n") e o editor de texto que o mostra.
package com.intellij.openapi.editor

import java.awt.Font
import javax.swing.JTextArea
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.PlainDocument

class Document internal constructor(text: String) {
    internal val swing = PlainDocument().apply { insertString(0, text, null) }

    /** Mudou desde a última carga ou gravação. */
    @Volatile
    internal var unsaved = false

    init {
        swing.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) { unsaved = true }
            override fun removeUpdate(e: DocumentEvent) { unsaved = true }
            override fun changedUpdate(e: DocumentEvent) {}
        })
    }

    val immutableCharSequence: CharSequence get() = swing.getText(0, swing.length)
    val textLength: Int get() = swing.length

    fun getLineNumber(offset: Int) = swing.defaultRootElement.getElementIndex(offset)
    fun getLineStartOffset(line: Int) = swing.defaultRootElement.getElement(line).startOffset

    /**
     * Unlike IntelliJ, which requires a write action for this call, this stub replaces the text
     * from any thread with no check.
     */
    fun setText(text: CharSequence) = swing.replace(0, swing.length, text.toString(), null)
}

class SelectionModel internal constructor(private val area: JTextArea) {
    val selectionStart: Int get() = area.selectionStart
    val selectionEnd: Int get() = area.selectionEnd
    val selectedText: String? get() = area.selectedText

    fun hasSelection() = selectionStart != selectionEnd
    fun setSelection(startOffset: Int, endOffset: Int) = area.select(startOffset, endOffset)
}

class Editor internal constructor(val document: Document) {
    val component = JTextArea(document.swing).apply {
        font = Font(Font.MONOSPACED, Font.PLAIN, 13)
        inheritsPopupMenu = true
    }
    val selectionModel = SelectionModel(component)
}
