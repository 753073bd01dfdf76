/*
 * Checks IntellijIdeHost against a project opened on a temporary folder. An edit in the open
 * editor must show up as unsaved, then be saved to disk, then discarded. A selection must come
 * back through snapshotFor with its paths, text and 1-based line range.
 */
package br.com.daldeza.imaginne.ide

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class IntellijIdeHostTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `salva e descarta o documento e tira o snapshot do editor aberto`() {
        // Three lines: "um\n" takes offsets 0–2, "dois\n" 3–7 and "tres\n" 8–12.
        val file = dir.resolve("a.kt").also { Files.writeString(it, "um\ndois\ntres\n") }
        val project = Project(dir.toString())
        try {
            val host = IntellijIdeHost(project)
            val editors = FileEditorManager.getInstance(project)
            editors.openFile(LocalFileSystem.getInstance().findFileByNioFile(file)!!, false)
            val editor = editors.selectedTextEditor!!

            // Changing the buffer without saving is what puts the file on the unsaved list.
            editor.document.setText("novo\n")
            assertEquals(listOf(file.toString()), host.unsavedDocuments())
            // The save result is a future, so the test waits at most 5 seconds for it.
            assertTrue(host.saveDocument(file.toString()).get(5, TimeUnit.SECONDS))
            assertEquals("novo\n", Files.readString(file))
            assertTrue(host.discardDocument(file.toString()).get(5, TimeUnit.SECONDS))
            assertEquals(emptyList<String>(), host.unsavedDocuments())

            editor.document.setText("um\ndois\ntres\n")
            editor.selectionModel.setSelection(3, 13)
            val snap = IntellijIdeHost.snapshotFor(project, editor)
            assertEquals(dir.toString(), snap.workspace)
            assertEquals(file.toString(), snap.activeFile)
            assertEquals("dois\ntres\n", snap.selection)
            assertEquals(2 to 3, snap.selectionStartLine to snap.selectionEndLine)
            assertEquals(listOf(file.toString()), snap.openTabs)
        } finally {
            // The project is closed in finally so a failed assert does not leave it open.
            project.close()
        }
    }
}
