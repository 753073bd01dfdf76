// Stand-in da plataforma IntelliJ: barramento de mensagens com tópicos e conexões descartáveis.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String)

class MessageBus {
    internal val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    /** A conexão some quando [parent] é descartado. */
    fun connect(parent: Disposable) = MessageBusConnection(this).also { Disposer.register(parent, it) }

    /**
     * IntelliJ publishes through syncPublisher(topic), while this stub calls call once for each
     * matching subscriber.
     */
    @Suppress("UNCHECKED_CAST")
    fun <L : Any> publish(topic: Topic<L>, call: (L) -> Unit) =
        subscribers.filter { it.first === topic }.forEach { call(it.second as L) }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
    private val mine = mutableListOf<Pair<Topic<*>, Any>>()

    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        val s = topic to handler
        mine += s
        bus.subscribers += s
    }

    override fun dispose() {
        bus.subscribers.removeAll(mine.toSet())
    }
}
