// Stand-in da plataforma IntelliJ: a aplicação (EDT do Swing, tarefas em segundo plano, barramento
// de mensagens, serviços de nível APP e o estado persistente deles em arquivos XML).
package com.intellij.openapi.application

import com.intellij.ide.ui.LafManagerListener
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.util.Computable
import com.intellij.util.messages.MessageBus
import java.awt.Dialog
import java.awt.Window
import java.io.File
import java.util.Properties
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.UIManager

object ApplicationManager {
    private val app by lazy { Application() }

    @JvmStatic
    fun getApplication(): Application = app
}

/** nonModal espera os diálogos modais abertos fecharem; any roda mesmo com eles abertos. */
class ModalityState private constructor(internal val waitsForModals: Boolean) {
    companion object {
        private val NON_MODAL = ModalityState(true)
        private val ANY = ModalityState(false)

        @JvmStatic fun nonModal() = NON_MODAL
        @JvmStatic fun any() = ANY
    }
}

class Application internal constructor() : ComponentManager(Service.Level.APP) {
    val messageBus = MessageBus()
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "Imaginne host pool").apply { isDaemon = true } }

    /**
     * Pasta das configurações: -Didea.config.path ou ~/.imaginne-host. O compilador Kotlin, quando
     * `mvn compile exec:java` compila na mesma JVM, põe "some/non/existent/path" nessa propriedade.
     */
    val configDir: File
        get() = File(System.getProperty("idea.config.path")?.takeIf { it != "some/non/existent/path" }
            ?: (System.getProperty("user.home") + "/.imaginne-host"))

    init {
        UIManager.addPropertyChangeListener {
            if (it.propertyName == "lookAndFeel") messageBus.publish(LafManagerListener.TOPIC) { l -> l.lookAndFeelChanged() }
        }
    }

    val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()

    fun invokeLater(runnable: Runnable, state: ModalityState) = invokeLater(runnable, state) { false }

    fun invokeLater(runnable: Runnable, expired: () -> Boolean) = invokeLater(runnable, ModalityState.nonModal(), expired)

    fun invokeLater(runnable: Runnable, state: ModalityState, expired: () -> Boolean) {
        SwingUtilities.invokeLater {
            when {
                expired() -> Unit
                state.waitsForModals && Window.getWindows().any { it is Dialog && it.isModal && it.isShowing } ->
                    Timer(100) { invokeLater(runnable, state, expired) }.apply { isRepeats = false }.start()
                else -> runnable.run()
            }
        }
    }

    fun invokeAndWait(runnable: Runnable, state: ModalityState) {
        if (isDispatchThread) runnable.run() else SwingUtilities.invokeAndWait(runnable)
    }

    /** Aqui não há ações de escrita concorrentes (o texto só muda na EDT): a leitura roda direto. */
    fun <T> runReadAction(computation: Computable<T>): T = computation.compute()

    fun executeOnPooledThread(action: Runnable): Future<*> = pool.submit(action)

    override fun created(service: Any) {
        if (service is PersistentStateComponent<*>) loadState(service)
    }

    /** Carrega o estado salvo: as propriedades String do bean, pelos pares getX/setX. */
    fun <T : Any> loadState(component: PersistentStateComponent<T>) {
        val (name, file) = storage(component) ?: return
        if (!file.isFile) return
        val props = Properties().apply { file.inputStream().use { loadFromXML(it) } }
        @Suppress("UNCHECKED_CAST")
        val bean = component.getState()!!.javaClass.getDeclaredConstructor().newInstance() as T
        for ((prop, setter) in setters(bean)) props.getProperty("$name.$prop")?.let { setter.invoke(bean, it) }
        component.loadState(bean)
    }

    /** Grava o estado de cada serviço persistente no arquivo do seu @State. */
    fun saveSettings() {
        for (c in services().filterIsInstance<PersistentStateComponent<*>>()) {
            val (name, file) = storage(c) ?: continue
            val bean = c.getState() ?: continue
            val props = Properties()
            for ((prop, _) in setters(bean)) props.setProperty("$name.$prop", bean.javaClass.getMethod("get$prop").invoke(bean) as String)
            file.parentFile.mkdirs()
            file.outputStream().use { props.storeToXML(it, name) }
        }
    }

    private fun storage(c: Any) = c.javaClass.getAnnotation(State::class.java)?.let { it.name to File(configDir, it.storages.first().value) }

    private fun setters(bean: Any) = bean.javaClass.methods
        .filter { it.name.startsWith("set") && it.parameterTypes.contentEquals(arrayOf(String::class.java)) }
        .map { it.name.removePrefix("set") to it }
}
