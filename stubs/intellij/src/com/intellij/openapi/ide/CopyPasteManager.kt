// Stand-in da plataforma IntelliJ: a área de transferência do sistema.
package com.intellij.openapi.ide

import java.awt.Toolkit
import java.awt.datatransfer.Transferable

class CopyPasteManager private constructor() {
    fun setContents(content: Transferable) = Toolkit.getDefaultToolkit().systemClipboard.setContents(content, null)

    companion object {
        private val instance = CopyPasteManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
