// Stand-in da plataforma IntelliJ: Computable e a árvore de descarte (Disposer).
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap

fun interface Computable<T> {
    fun compute(): T
}

/** Filhos registrados sob um pai são descartados (do mais novo ao mais velho) antes dele. */
object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()

    @JvmStatic
    fun newDisposable(debugName: String): Disposable = object : Disposable {
        override fun dispose() {}
        override fun toString() = debugName
    }

    @JvmStatic
    fun register(parent: Disposable, child: Disposable) {
        synchronized(children) { children.getOrPut(parent) { mutableListOf() }.add(child) }
    }

    @JvmStatic
    fun dispose(disposable: Disposable) {
        val kids = synchronized(children) {
            children.values.forEach { it.remove(disposable) }
            children.remove(disposable).orEmpty()
        }
        kids.asReversed().forEach(::dispose)
        disposable.dispose()
    }
}
