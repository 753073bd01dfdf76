// Stand-in da plataforma IntelliJ: o tipo de arquivo sai da extensão do nome.
package com.intellij.openapi.fileTypes

class FileType internal constructor(val name: String)

class FileTypeManager private constructor() {
    private val known = mapOf(
        "kt" to "Kotlin", "kts" to "Kotlin", "java" to "JAVA", "py" to "Python", "js" to "JavaScript",
        "ts" to "TypeScript", "md" to "Markdown", "xml" to "XML", "json" to "JSON", "txt" to "PLAIN_TEXT", "" to "PLAIN_TEXT",
    )

    fun getFileTypeByFileName(fileName: String): FileType {
        val ext = fileName.substringAfterLast('.', "").lowercase()
        // Unknown extensions get their uppercased name, unlike IntelliJ's UNKNOWN type.
        return FileType(known[ext] ?: ext.uppercase())
    }

    companion object {
        private val instance = FileTypeManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
