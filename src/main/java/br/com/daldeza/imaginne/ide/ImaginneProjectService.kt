/*
 * Lazily builds one chat controller per project and posts its UI output to whichever view is
 * attached at that moment, dropping messages when none is. The first read of controller, including
 * through onUiMessage, creates it and subscribes it to theme changes on a bus connection disposed
 * with this service. Each launch plan resolves the engine binary from settings and the IDE
 * environment, then either reports why it is unavailable or returns a launcher that runs the
 * binary with serve in the project directory.
 */
package br.com.daldeza.imaginne.ide

import br.com.daldeza.imaginne.core.binary.BinaryResolver
import br.com.daldeza.imaginne.core.chat.ChatController
import br.com.daldeza.imaginne.core.chat.ControllerOptions
import br.com.daldeza.imaginne.core.chat.LaunchPlan
import br.com.daldeza.imaginne.core.chat.UiSink
import br.com.daldeza.imaginne.core.protocol.EngineLauncher
import br.com.daldeza.imaginne.ide.settings.ImaginneSettings

import com.intellij.ide.ui.LafManagerListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.EnvironmentUtil

import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * Project-scoped owner of the project's [ChatController]. Wires the IDE
 * specifics: a [UiSink] that routes to whatever view is currently attached,
 * the engine binary resolution against real system deps, and theme-change
 * forwarding.
 */
@Service(Service.Level.PROJECT)
class ImaginneProjectService(private val project: Project) : Disposable {
    private val log = Logger.getInstance(ImaginneProjectService::class.java)

    /**
     * Set by attachView and cleared either when that view's lifetime ends or by dispose.
     */
    private val view = AtomicReference<UiSink?>(null)

    private val router = UiSink { msg ->
        view.get()?.post(msg)
    }

    /**
     * Kept as a Lazy so dispose can check whether the controller exists without creating it.
     */
    private val controllerDelegate = lazy {
        ChatController(
            ide = IntellijIdeHost(project),
            ui = router,
            planProvider = ::launchPlan,
            options = ControllerOptions(
                platformUrl = { ImaginneSettings.getInstance().state.platformUrl.ifBlank { ImaginneSettings.DEFAULT_PLATFORM_URL } },
            ),
            log = ::logLine,
        ).also { c ->
            // Forward every IDE theme change to the controller.
            ApplicationManager.getApplication().messageBus.connect(this)
                .subscribe(LafManagerListener.TOPIC, LafManagerListener { c.themeChanged() })
        }
    }
    val controller: ChatController get() = controllerDelegate.value

    /** Attach the current tool-window view until [lifetime] is disposed. */
    fun attachView(sink: UiSink, lifetime: Disposable) {
        view.set(sink)
        // Clears only if this same sink is still attached, so disposing an older view never
        // detaches a newer one that replaced it.
        Disposer.register(lifetime, Disposable { view.compareAndSet(sink, null) })
    }

    fun onUiMessage(raw: String) = controller.onUiMessage(raw)

    /** Lines starting with `[engine]` go to the debug log, everything else to the info log. */
    private fun logLine(line: String) {
        if (line.startsWith("[engine]")) log.debug(line) else log.info(line)
    }

    private fun launchPlan(): LaunchPlan {
        val state = ImaginneSettings.getInstance().state
        // Falls back to the JVM's own environment if the IDE environment lookup throws.
        val env = try { EnvironmentUtil.getEnvironmentMap() } catch (_: Throwable) { System.getenv() }
        val deps = BinaryResolver.SystemDeps(state.binaryPath, env)
        val res = BinaryResolver.resolve(deps)
        val chosen = res.chosen
        if (!res.ok || chosen == null) {
            // The first line of the resolver's description is dropped, and the remaining lines
            // become the detail text.
            return LaunchPlan.Unavailable(res.reason, res.describe().drop(1).joinToString("\n"))
        }
        val workspace = project.basePath
        val launcher = EngineLauncher {
            val pb = ProcessBuilder(chosen.realPath, "serve")
            if (workspace != null) pb.directory(File(workspace))
            // Clearing first makes the child see exactly the resolved environment map, not the
            // variables the IDE process would pass on by default.
            pb.environment().clear()
            pb.environment().putAll(env)
            pb.start()
        }
        // The ready plan's description includes the SHA-256 of the chosen binary, computed when
        // the plan is built rather than each time the launcher starts a process.
        return LaunchPlan.Ready(launcher, res.describe(deps.sha256(chosen.realPath)))
    }

    override fun dispose() {
        view.set(null)
        // Only close the controller if it was ever created.
        if (controllerDelegate.isInitialized()) controller.close()
    }

    companion object {
        fun getInstance(project: Project): ImaginneProjectService =
            project.getService(ImaginneProjectService::class.java)
    }
}
