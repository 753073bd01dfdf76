/*
 * Settings page whose two text fields are bound to the application-wide ImaginneSettings state.
 * BoundConfigurable uses those bindings to reset the fields, detect edits and write them back on
 * apply.
 */
package br.com.daldeza.imaginne.ide.settings

import com.intellij.openapi.options.BoundConfigurable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel

/**
 * Página de configurações do Imaginne: caminho do binário e URL da plataforma.
 */
class ImaginneConfigurable : BoundConfigurable("Imaginne") {

    /**
     * The getter runs on each access, so the bindings reach whichever State object the service
     * holds at that moment, including one swapped in by loadState.
     */
    private val settings: ImaginneSettings.State
        get() = ImaginneSettings.getInstance().state

    override fun createPanel(): DialogPanel = panel {
        row("Caminho do imaginne:") {
            textField()
                .bindText(settings::binaryPath)
                .align(AlignX.FILL)
                .comment(
                    "Vazio = procurar como o VS Code: \$IMAGINNE_BINARY, a instalação por usuário " +
                        "(~/.imaginne/bin ou %LOCALAPPDATA%\\Programs\\Imaginne) e o PATH. " +
                        "Vale na próxima partida (botão «Tentar de novo» no painel).",
                )
        }
        row("Platform:") {
            textField()
                .bindText(settings::platformUrl)
                .align(AlignX.FILL)
                .comment("O link do controle remoto (/rc) só é aberto se for https neste host.")
        }
    }
}
