// Stand-in da plataforma IntelliJ: documentos abertos dos arquivos (carregar, gravar, reler) e
// as abas de editor do projeto.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JScrollPane
import javax.swing.JTabbedPane

class FileDocumentManager private constructor() {
    private val documents = ConcurrentHashMap<VirtualFile, Document>()

    /**
     * Unlike IntelliJ, which returns null for directories and binary files, this stub always reads
     * the file as text, so a directory makes readAllBytes throw.
     */
    fun getDocument(file: VirtualFile): Document = documents.computeIfAbsent(file) { Document(it.loadText()) }
    fun getCachedDocument(file: VirtualFile): Document? = documents[file]
    fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

    val unsavedDocuments: Array<Document> get() = documents.values.filter { it.unsaved }.toTypedArray()

    fun isDocumentUnsaved(document: Document) = document.unsaved

    fun saveDocument(document: Document) {
        val file = getFile(document) ?: return
        file.saveText(document.immutableCharSequence.toString())
        document.unsaved = false
    }

    /** Troca o texto em memória pelo do disco, perdendo as alterações não salvas. */
    fun reloadFromDisk(document: Document, project: Project?) {
        val file = getFile(document) ?: return
        document.setText(file.loadText())
        document.unsaved = false
    }

    internal fun reloadUnchanged(root: Path, recursive: Boolean) {
        for ((file, doc) in documents) {
            val p = file.toNioPath()
            if ((p == root || (recursive && p.startsWith(root))) && !doc.unsaved && Files.isRegularFile(p)) {
                val disk = file.loadText()
                if (disk != doc.immutableCharSequence.toString()) reloadFromDisk(doc, null)
            }
        }
    }

    companion object {
        private val instance = FileDocumentManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

@Service(Service.Level.PROJECT)
class FileEditorManager {
    /** As abas; o host a põe na janela principal. */
    val component = JTabbedPane()
    private val editors = mutableListOf<Pair<VirtualFile, Editor>>()

    val openFiles: Array<VirtualFile> get() = editors.map { it.first }.toTypedArray()
    val selectedTextEditor: Editor? get() = editors.getOrNull(component.selectedIndex)?.second

    /**
     * Returns nothing here, while IntelliJ's openFile returns the opened editors.
     */
    fun openFile(file: VirtualFile, focusEditor: Boolean) {
        var i = editors.indexOfFirst { it.first == file }
        if (i < 0) {
            val editor = Editor(FileDocumentManager.getInstance().getDocument(file))
            editors += file to editor
            i = editors.size - 1
            val scroll = JScrollPane(editor.component).apply { inheritsPopupMenu = true; viewport.inheritsPopupMenu = true }
            component.addTab(file.name, null, scroll, file.toString())
        }
        component.selectedIndex = i
        if (focusEditor) editors[i].second.component.requestFocusInWindow()
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
    }
}
