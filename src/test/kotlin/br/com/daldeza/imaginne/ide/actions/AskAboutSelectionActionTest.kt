/*
 * Runs AskAboutSelectionAction against a project with an open editor and a view attached to the
 * project service. It waits for the controller to go idle, then checks the pending-context label
 * and the composer prefill that were posted.
 */
package br.com.daldeza.imaginne.ide.actions

import br.com.daldeza.imaginne.core.chat.UiSink
import br.com.daldeza.imaginne.ide.ImaginneProjectService
import br.com.daldeza.imaginne.ide.settings.ImaginneSettings
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AskAboutSelectionActionTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `perguntar sobre a selecao anexa o contexto e preenche o composer`() {
        // Settings are kept in the temporary folder rather than the user's real configuration.
        System.setProperty("idea.config.path", dir.resolve("config").toString())
        // Points the binary at a path with no file, so no engine is found.
        ImaginneSettings.getInstance().state.binaryPath = dir.resolve("nao-existe").toString()
        val file = dir.resolve("a.kt").also { Files.writeString(it, "um\ndois\ntres\n") }
        val project = Project(dir.toString())
        try {
            val editors = FileEditorManager.getInstance(project)
            editors.openFile(LocalFileSystem.getInstance().findFileByNioFile(file)!!, false)
            editors.selectedTextEditor!!.selectionModel.setSelection(3, 8)
            val service = ImaginneProjectService.getInstance(project)
            val posted = CopyOnWriteArrayList<Map<String, Any?>>()
            // The sink is attached before the action runs, so the messages it triggers are
            // captured.
            service.attachView(UiSink { posted += it }, Disposer.newDisposable("view"))

            // The event carries the project and the selected editor, the two things the action
            // needs.
            AskAboutSelectionAction().actionPerformed(AnActionEvent(project, mapOf(CommonDataKeys.EDITOR to editors.selectedTextEditor)))
            // Waits until the controller has finished handling the request, so every post is
            // already in the list.
            service.controller.awaitIdle()

            // If a type is posted more than once, only its last message is kept.
            val byType = posted.associateBy { it["type"] }
            assertEquals("Seleção: a.kt L2–2", byType["context.pending"]?.get("label"))
            assertEquals("Sobre o trecho selecionado: ", byType["composer.prefill"]?.get("text"))
        } finally {
            project.close()
        }
    }
}
