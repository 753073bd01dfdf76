// Stand-in da plataforma IntelliJ: o diff é uma janela com os dois textos lado a lado.
package com.intellij.diff

import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Font
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextArea

class DiffContent internal constructor(val text: String, val fileType: FileType?)

class DiffContentFactory private constructor() {
    fun create(project: Project?, text: String, type: FileType?) = DiffContent(text, type)

    companion object {
        private val instance = DiffContentFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}

class DiffManager private constructor() {
    /**
     * This stub does not offer IntelliJ's diff viewer with changes marked. It opens a separate
     * window with the two texts side by side in plain read-only text areas.
     */
    fun showDiff(project: Project?, request: SimpleDiffRequest) {
        fun side(title: String, c: DiffContent) = JPanel(BorderLayout()).apply {
            add(JLabel(title), BorderLayout.NORTH)
            add(JScrollPane(JTextArea(c.text).apply { isEditable = false; font = Font(Font.MONOSPACED, Font.PLAIN, 13) }))
        }
        JFrame(request.title).apply {
            defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
            contentPane = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, side(request.title1, request.content1), side(request.title2, request.content2))
                .apply { resizeWeight = 0.5 }
            setSize(1000, 600)
            isVisible = true
        }
    }

    companion object {
        private val instance = DiffManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
