/*
 * Bridges the IdeHost interface to the IntelliJ platform for one project: editor snapshots,
 * document state, save and discard, native diffs, disk refresh, browser, clipboard, settings,
 * theme and language. Reads run either on the EDT through onEdt or inside a read action, while the
 * actions that change things are posted to the EDT with invokeLater. Except for the clipboard,
 * those posted actions are tied to project.disposed. Paths coming from callers are resolved first
 * as given, then in canonical form, and documentState also falls back to matching unsaved
 * documents through sameFile. The companion holds the snapshot and theme builders as plain
 * functions of their arguments.
 */
package br.com.daldeza.imaginne.ide

import br.com.daldeza.imaginne.core.chat.IdeHost
import br.com.daldeza.imaginne.core.context.EditorSnapshot
import br.com.daldeza.imaginne.core.sync.EditorConflict
import br.com.daldeza.imaginne.ide.settings.ImaginneConfigurable
import com.intellij.DynamicBundle
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.ColorUtil
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Color
import java.awt.datatransfer.StringSelection
import java.io.File
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.CompletableFuture

/** JetBrains implementation of the IDE bridge.
 *
 *  Reads the current editor context, opens native diffs, saves or discards
 *  documents and refreshes files changed on disk. */
class IntellijIdeHost(private val project: Project) : IdeHost {
    /**
     * toRealPath resolves symlinks and the real on-disk spelling, so it throws for a file that
     * does not exist or a malformed path; that becomes null and callers keep the raw string.
     */
    private fun canonical(path: String): String? = try {
        Path.of(path).toRealPath().toString()
    } catch (e: Exception) {
        null
    }

    /**
     * A VirtualFile without an NIO path can never match; each side is canonicalised on its own, so
     * one failing side is compared in its raw form.
     */
    private fun sameFile(vf: VirtualFile, path: String): Boolean {
        val a = localPath(vf) ?: return false
        val ca = canonical(a) ?: a
        val cb = canonical(path) ?: path
        // On Windows paths are case-insensitive but typed differently ("d:" vs
        // "D:", "p~1" vs "programa~1"); canonicalization normalises the case/8.3
        // aliases, and the comparison stays case-insensitive as a fallback when
        // canonicalization fails (non-existent file).
        return ca == cb || (File.separatorChar == '\\' && ca.equals(cb, ignoreCase = true))
    }

    /**
     * File(...).path turns the base path into the platform separator form; null when the project
     * has no base path.
     */
    override fun workspaceRoot(): String? = project.basePath?.let { File(it).path }

    /**
     * The selection model and selected editor are read on the EDT; onEdt runs the block directly
     * when already there.
     */
    override fun snapshot(): EditorSnapshot = onEdt {
        val mgr = FileEditorManager.getInstance(project)
        snapshotFor(project, mgr.selectedTextEditor)
    }

    override fun documentState(path: String): EditorConflict.DocumentState? = readAction {
        val fdm = FileDocumentManager.getInstance()
        // Lookup order is the path as given, then its canonical form, then the first unsaved
        // document whose file is the same.
        val vf = findLocal(path) ?: canonical(path)?.let { findLocal(it) } ?: run {
            // The caller's path can be in a different form (8.3 alias, different
            // case) than the file system one: fall back to the unsaved document
            // whose file is the same.
            fdm.unsavedDocuments.mapNotNull { fdm.getFile(it) }.firstOrNull { sameFile(it, path) }
                ?: return@readAction null
        }
        // Only a document already loaded in memory is reported; a file with no cached document
        // yields null rather than reading from disk.
        val doc = fdm.getCachedDocument(vf) ?: return@readAction null
        EditorConflict.DocumentState(
            text = doc.immutableCharSequence.toString(),
            unsaved = fdm.isDocumentUnsaved(doc),
            lineSeparator = vf.detectedLineSeparator ?: "\n",
            charset = vf.charset,
            hasBom = vf.bom != null,
        )
    }

    override fun unsavedDocuments(): List<String> = readAction {
        val fdm = FileDocumentManager.getInstance()
        // Non-local files (jar, remote) and files without an NIO path are left out of the list.
        fdm.unsavedDocuments.mapNotNull { fdm.getFile(it) }.filter { it.isInLocalFileSystem }
            .mapNotNull { localPath(it) }
    }

    override fun saveDocument(path: String): CompletableFuture<Boolean> {
        val f = CompletableFuture<Boolean>()
        // Runs on the EDT only in the non-modal state, so it waits until open modal dialogs close;
        // if the project is disposed first the runnable is dropped and the future stays
        // uncompleted.
        ApplicationManager.getApplication().invokeLater({
            try {
                // There is no sameFile fallback here, so a path that cannot be resolved completes
                // true with nothing saved.
                val vf = findLocal(path) ?: canonical(path)?.let { findLocal(it) }
                val fdm = FileDocumentManager.getInstance()
                val doc = vf?.let { fdm.getCachedDocument(it) }
                // Save only if it's really unsaved; an already clean document
                // completes as ok without saving.
                if (doc != null && fdm.isDocumentUnsaved(doc)) {
                    fdm.saveDocument(doc)
                }
                // True means the call finished without error, not that a save happened.
                f.complete(true)
            } catch (t: Throwable) {
                f.completeExceptionally(t)
            }
        }, ModalityState.nonModal(), project.disposed)
        return f
    }

    /**
     * Completes false only when the user declines the dialog; true both when there was nothing
     * unsaved and when the reload was done.
     */
    override fun discardDocument(path: String): CompletableFuture<Boolean> {
        val f = CompletableFuture<Boolean>()
        ApplicationManager.getApplication().invokeLater({
            try {
                val vf = findLocal(path) ?: canonical(path)?.let { findLocal(it) }
                val fdm = FileDocumentManager.getInstance()
                val doc = vf?.let { fdm.getCachedDocument(it) }
                if (vf == null || doc == null || !fdm.isDocumentUnsaved(doc)) {
                    f.complete(true); return@invokeLater  // nothing unsaved — nothing to discard
                }
                // The dialog is modal and blocks this EDT runnable until the user answers.
                val answer = Messages.showYesNoDialog(
                    project,
                    "Descartar as alterações não salvas de ${vf.name}? Isso não pode ser desfeito.",
                    "Imaginne", "Descartar", "Cancelar", Messages.getWarningIcon(),
                )
                if (answer == Messages.YES) {
                    // Reloading replaces the in-memory text with the file's disk contents, which
                    // drops the unsaved edits.
                    fdm.reloadFromDisk(doc, project)
                    f.complete(true)
                } else {
                    f.complete(false)
                }
            } catch (t: Throwable) {
                f.completeExceptionally(t)
            }
        }, ModalityState.nonModal(), project.disposed)
        return f
    }

    override fun openDiff(title: String, path: String, original: String, proposed: String, isNewFile: Boolean) {
        ApplicationManager.getApplication().invokeLater({
            val factory = DiffContentFactory.getInstance()
            // The file type comes from the name alone, so highlighting works for a new file that
            // does not exist on disk yet.
            val type = FileTypeManager.getInstance().getFileTypeByFileName(File(path).name)
            val left = factory.create(project, original, type)
            val right = factory.create(project, proposed, type)
            // Left side is the current text, right side the proposal; the left title changes for a
            // new file.
            val request = SimpleDiffRequest(
                title,
                left, right,
                if (isNewFile) "(arquivo novo)" else "Atual — base do Imaginne",
                "Proposto pelo Imaginne",
            )
            DiffManager.getInstance().showDiff(project, request)
        }, ModalityState.nonModal(), project.disposed)
    }

    override fun refreshFromDisk(paths: Collection<String>, wholeWorkspace: Boolean) {
        // toList takes a copy before switching threads, so later changes to the caller's
        // collection do not reach the pooled task.
        val list = paths.toList()
        ApplicationManager.getApplication().executeOnPooledThread {
            // The pooled task can start after the project has closed, so it stops there.
            if (project.isDisposed) return@executeOnPooledThread
            val lfs = LocalFileSystem.getInstance()
            val vfs = list.mapNotNull {
                try {
                    // refreshAndFindFileByNioFile makes files newly created on disk known to the
                    // VFS; malformed paths are skipped.
                    lfs.refreshAndFindFileByNioFile(Path.of(it))
                } catch (e: Exception) {
                    null
                }
            }
            // Asynchronous, non-recursive refresh of just the listed files; an empty list skips
            // the call.
            if (vfs.isNotEmpty()) VfsUtil.markDirtyAndRefresh(true, false, false, *vfs.toTypedArray())
            // The whole-workspace case additionally refreshes the project root asynchronously and
            // recursively.
            if (wholeWorkspace) project.basePath?.let { root ->
                lfs.findFileByNioFile(Path.of(root))?.refresh(true, true)
            }
        }
    }

    override fun openExternal(url: String) {
        BrowserUtil.browse(url)
    }

    override fun copyToClipboard(text: String) {
        ApplicationManager.getApplication().invokeLater({
            // ModalityState.any lets the copy happen even while a modal dialog is open, and it is
            // not tied to the project's lifetime.
            CopyPasteManager.getInstance()
                .setContents(StringSelection(text))
        }, ModalityState.any())
    }

    override fun openSettings() {
        ApplicationManager.getApplication().invokeLater({
            ShowSettingsUtil.getInstance()
                .showSettingsDialog(project, ImaginneConfigurable::class.java)
        }, ModalityState.nonModal(), project.disposed)
    }

    /**
     * Swing colours and fonts are read on the EDT.
     */
    override fun theme(): Map<String, Any> = onEdt { themeMessage() }

    override fun uiLanguage(): String {
        val locale = try {
            // A failing platform locale lookup falls back to the JVM default locale.
            DynamicBundle.getLocale()
        } catch (t: Throwable) {
            Locale.getDefault()
        }
        val lang = locale.language.lowercase(Locale.ROOT)
        // Only pt, en and es are passed on; for example a pt_BR locale gives "pt" and a German one
        // gives an empty string.
        return if (lang in setOf("pt", "en", "es")) lang else ""
    }

    /** Runs the block inside a read action. */
    private fun <T> readAction(block: () -> T): T =
        ApplicationManager.getApplication()
            .runReadAction(Computable { block() })

    /**
     * Finds only files the VFS already knows, without refreshing; a malformed path yields null.
     */
    private fun findLocal(path: String): VirtualFile? = try {
        LocalFileSystem.getInstance().findFileByNioFile(Path.of(path))
    } catch (e: Exception) {
        null
    }

    private fun <T> onEdt(block: () -> T): T {
        val app = ApplicationManager.getApplication()
        // Calling from the EDT runs the block inline, which avoids an invokeAndWait deadlock on
        // the EDT itself.
        if (app.isDispatchThread) return block()
        var result: Result<T>? = null
        // runCatching carries any exception from the EDT back to the calling thread, where
        // getOrThrow rethrows it; ModalityState.any lets it run even during a modal dialog.
        app.invokeAndWait({ result = runCatching { block() } }, ModalityState.any())
        // The null check turns a runnable that never ran into an IllegalStateException instead of
        // a null result.
        return checkNotNull(result) { "a IDE não executou o pedido na EDT" }.getOrThrow()
    }

    companion object {
        /** Builds the snapshot of the given editor: active file path, selection
         *  or full text, and open files. */
        fun snapshotFor(project: Project, editor: Editor?): EditorSnapshot {
            // Selection and text are collected only when the editor shows a local file; otherwise
            // the snapshot still carries the project path and open files.
            val fdm = FileDocumentManager.getInstance()
            // Only what is LOCAL (file system) goes to the backend: remote/generated
            // files (jar/http) do not correspond to a workspace path.
            val activeVf = editor?.let { fdm.getFile(it.document) }?.takeIf { it.isInLocalFileSystem }
            val activePath = activeVf?.let(::localPath)
            var selection: String? = null
            var start: Int? = null
            var end: Int? = null
            var activeText: String? = null
            if (editor != null && activePath != null) {
                val doc = editor.document
                val sel = editor.selectionModel
                if (sel.hasSelection()) {
                    selection = sel.selectedText
                    // Document line numbers are zero-based, so one is added to report one-based
                    // lines.
                    start = doc.getLineNumber(sel.selectionStart) + 1
                    val endOffset = sel.selectionEnd
                    val endLine = doc.getLineNumber(endOffset)
                    end = if (endOffset > sel.selectionStart && endOffset == doc.getLineStartOffset(endLine))
                        endLine else endLine + 1
                } else if (doc.textLength <= 4 * 1024 * 1024) {
                    // Sem seleção: envia o documento INTEIRO.
                    activeText = doc.immutableCharSequence.toString()
                }
            }
            // Keeps the order FileEditorManager reports, limited to local files with an NIO path.
            val openFiles = FileEditorManager.getInstance(project).openFiles
                .filter { it.isInLocalFileSystem }.mapNotNull(::localPath)
            // activeText is null when there is a selection or the document exceeds 4 * 1024 *
            // 1024 characters; languageId is the lowercased file type name.
            return EditorSnapshot(
                workspace = project.basePath?.let { File(it).path },
                activeFile = activePath,
                languageId = activeVf?.fileType?.name?.lowercase(),
                selection = selection,
                selectionStartLine = start,
                selectionEndLine = end,
                activeText = activeText,
                openTabs = openFiles,
            )
        }

        /**
         * toNioPath throws for files outside the local file system, which becomes null here.
         */
        fun localPath(vf: VirtualFile): String? = try {
            vf.toNioPath().toString()
        } catch (e: Exception) {
            null
        }

        /**
         * The alpha channel is dropped, giving lowercase #rrggbb.
         */
        private fun hex(c: Color): String = "#%02x%02x%02x".format(c.red, c.green, c.blue)

        /** Theming message with the CSS variables taken from the current IDE theme. */
        fun themeMessage(): Map<String, Any> {
            val light = JBColor.isBright()
            val bg = UIUtil.getPanelBackground()
            val scheme = EditorColorsManager.getInstance().globalScheme
            val labelFont = UIUtil.getLabelFont()
            // linkedMapOf keeps the variables in insertion order. Surfaces are the panel
            // background darkened in a light theme and brightened in a dark one, for example a
            // channel of 60 with factor 1.12 gives about 67. Quotes are stripped from font names
            // so the quoted CSS value stays well formed.
            val vars = linkedMapOf(
                "--imn-bg" to hex(bg),
                "--imn-fg" to hex(UIUtil.getLabelForeground()),
                "--imn-muted" to hex(UIUtil.getContextHelpForeground()),
                "--imn-border" to hex(JBColor.border()),
                "--imn-surface" to hex(ColorUtil.shift(bg, if (light) 0.97 else 1.12)),
                "--imn-surface-2" to hex(ColorUtil.shift(bg, if (light) 0.93 else 1.22)),
                "--imn-accent" to hex(JBUI.CurrentTheme.Link.Foreground.ENABLED),
                "--imn-code-bg" to hex(scheme.defaultBackground),
                "--imn-font" to "\"${labelFont.family.replace("\"", "")}\", sans-serif",
                "--imn-font-size" to "${labelFont.size}px",
                "--imn-mono" to "\"${scheme.editorFontName.replace("\"", "")}\", monospace",
            )
            // The message wraps the variables with a type tag and a light/dark kind taken from
            // JBColor.isBright.
            return linkedMapOf("type" to "theme", "kind" to if (light) "light" else "dark", "vars" to vars)
        }
    }
}
