// Stand-in da plataforma IntelliJ: o conteúdo de uma janela de ferramentas e quem o descarta.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class Content internal constructor(val component: JComponent, val displayName: String) {
    private var disposer: Disposable? = null

    fun setDisposer(disposer: Disposable) {
        this.disposer = disposer
    }

    internal fun release() {
        disposer?.let(Disposer::dispose)
    }
}

class ContentManager : Disposable {
    val component = JPanel(BorderLayout())
    val contents = mutableListOf<Content>()

    fun addContent(content: Content) {
        contents += content
        // Each added content takes BorderLayout.CENTER, so only the latest shows, while IntelliJ
        // shows several contents as tabs.
        component.add(content.component, BorderLayout.CENTER)
        component.revalidate()
    }

    override fun dispose() {
        contents.forEach { it.release() }
        contents.clear()
    }
}

class ContentFactory {
    fun createContent(component: JComponent, displayName: String, isLockable: Boolean) = Content(component, displayName)

    companion object {
        private val instance = ContentFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}
