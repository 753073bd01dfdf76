/*
 * Holds what the controller needs from the IDE without depending on any one editor API: editor and
 * document state, save, discard, diff, settings, clipboard, theme, refresh and workspace queries.
 * Saving and discarding are asynchronous, and each returns a future that completes with a success
 * flag. The other members return their result directly. A null from documentState or workspaceRoot
 * means the value is unavailable, not an error.
 */
package br.com.daldeza.imaginne.core.chat

import br.com.daldeza.imaginne.core.context.EditorSnapshot
import br.com.daldeza.imaginne.core.sync.EditorConflict
import java.util.concurrent.CompletableFuture

/** Portas que o host (IDE) expõe ao controlador. */
interface IdeHost {
    /** Estado atual do editor. */
    fun snapshot(): EditorSnapshot

    /** Estado buffer x disco do documento; null se indisponível. */
    fun documentState(path: String): EditorConflict.DocumentState?

    /** Caminhos com edição não salva. */
    fun unsavedDocuments(): List<String>

    /** Salva o documento; o future indica se deu certo. */
    fun saveDocument(path: String): CompletableFuture<Boolean>

    /** Descarta as alterações não salvas do documento. */
    fun discardDocument(path: String): CompletableFuture<Boolean>

    /**
     * Abre o diff nativo entre [original] e [proposed].
     * [isNewFile] indica que o arquivo ainda não existe.
     */
    fun openDiff(
        title: String,
        path: String,
        original: String,
        proposed: String,
        isNewFile: Boolean,
    )

    /** Abre a janela de configurações nativa. */
    fun openSettings()

    /** Ações de UI: abrir URL externa e copiar texto. */
    fun openExternal(url: String)
    /**
     * The doc comment above openExternal covers this member too; it copies the given text.
     */
    fun copyToClipboard(text: String)

    /** Tema: variáveis da paleta da IDE. */
    fun theme(): Map<String, Any?>

    /** Recarrega os documentos do disco; [wholeWorkspace] recarrega tudo. */
    fun refreshFromDisk(paths: Collection<String>, wholeWorkspace: Boolean)

    /** Raiz do workspace; null se não houver. */
    fun workspaceRoot(): String?

    /** Idioma da interface da IDE. */
    fun uiLanguage(): String
}
