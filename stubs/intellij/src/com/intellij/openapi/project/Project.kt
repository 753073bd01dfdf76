// Stand-in da plataforma IntelliJ: o projeto é uma pasta aberta pelo host, com os seus serviços.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Disposer

class Project(val basePath: String?) : ComponentManager(Service.Level.PROJECT) {
    /** Condição de expiração das tarefas ligadas ao projeto. */
    val disposed: () -> Boolean = { isDisposed }

    fun close() = Disposer.dispose(this)

    override fun toString() = "Project($basePath)"
}

/** Marca o que funciona durante a indexação (aqui não há indexação). */
interface DumbAware

abstract class DumbAwareAction : AnAction(), DumbAware
