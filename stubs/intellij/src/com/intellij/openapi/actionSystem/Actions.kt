// Stand-in da plataforma IntelliJ: ações de menu, o evento que as dispara e os dados dele.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

enum class ActionUpdateThread { BGT, EDT }

class Presentation {
    var isEnabled = true
}

class DataKey<T>(val name: String)

object CommonDataKeys {
    @JvmField
    val EDITOR = DataKey<Editor>("editor")
}

class AnActionEvent(val project: Project?, private val data: Map<DataKey<*>, Any?> = emptyMap()) {
    val presentation = Presentation()

    @Suppress("UNCHECKED_CAST")
    fun <T> getData(key: DataKey<T>): T? = data[key] as T?
}

abstract class AnAction {
    open fun getActionUpdateThread() = ActionUpdateThread.EDT
    open fun update(e: AnActionEvent) {}
    abstract fun actionPerformed(e: AnActionEvent)
}
