// Stand-in da plataforma IntelliJ: arquivos do disco local (java.nio), um objeto por caminho.
package com.intellij.openapi.vfs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class VirtualFile internal constructor(private val path: Path) {
    val name: String get() = path.fileName?.toString() ?: path.toString()
    val isInLocalFileSystem: Boolean get() = true
    val fileType: FileType get() = FileTypeManager.getInstance().getFileTypeByFileName(name)
    /**
     * Always UTF-8 here, while IntelliJ takes the charset from encoding settings and BOM
     * detection.
     */
    val charset: Charset get() = StandardCharsets.UTF_8

    /** Separador e BOM vistos na última leitura; o texto lido usa sempre "\n". */
    @Volatile var detectedLineSeparator: String? = null
        private set
    @Volatile var bom: ByteArray? = null
        private set

    fun toNioPath(): Path = path

    internal fun loadText(): String {
        val bytes = Files.readAllBytes(path)
        val utf8Bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
        bom = utf8Bom.takeIf { bytes.size >= 3 && bytes.copyOf(3).contentEquals(it) }
        val text = String(bytes, bom?.size ?: 0, bytes.size - (bom?.size ?: 0), charset)
        detectedLineSeparator = listOf("\r\n", "\n", "\r").firstOrNull { it in text }
        return text.replace("\r\n", "\n").replace('\r', '\n')
    }

    internal fun saveText(text: String) {
        Files.write(path, (bom ?: ByteArray(0)) + text.replace("\n", detectedLineSeparator ?: "\n").toByteArray(charset))
    }

    /** Relê do disco os documentos sem alterações deste arquivo (ou da pasta, se [recursive]). */
    fun refresh(asynchronous: Boolean, recursive: Boolean) {
        val work = Runnable { FileDocumentManager.getInstance().reloadUnchanged(path, recursive) }
        // This stub only rereads open, unchanged documents, later on the host's queue when
        // asynchronous, while IntelliJ's refresh also rescans the file system state.
        if (asynchronous) ApplicationManager.getApplication().invokeLater(work) { false } else work.run()
    }

    override fun toString() = path.toString()
}

class LocalFileSystem private constructor() {
    private val files = ConcurrentHashMap<Path, VirtualFile>()

    fun findFileByNioFile(file: Path): VirtualFile? {
        val p = file.toAbsolutePath().normalize()
        return if (Files.exists(p)) files.computeIfAbsent(p, ::VirtualFile) else null
    }

    fun refreshAndFindFileByNioFile(file: Path): VirtualFile? = findFileByNioFile(file)?.also { it.refresh(false, false) }

    companion object {
        private val instance = LocalFileSystem()

        @JvmStatic
        fun getInstance() = instance
    }
}

object VfsUtil {
    @JvmStatic
    fun markDirtyAndRefresh(async: Boolean, recursive: Boolean, reloadChildren: Boolean, vararg files: VirtualFile) =
        files.forEach { it.refresh(async, recursive) }
}
