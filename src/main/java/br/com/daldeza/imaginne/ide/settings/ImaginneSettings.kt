/*
 * Application-level persistent settings. The platform serializes the State bean into imaginne.xml
 * through getState and passes a deserialized State to loadState. Callers get the service with
 * getInstance and read or change its current State in place.
 */
package br.com.daldeza.imaginne.ide.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage

/**
 * Configuração do plugin (binaryPath, platformUrl), armazenada no nível da IDE
 * e editável em `ImaginneConfigurable`.
 */
@Service(Service.Level.APP)
@State(name = "ImaginneSettings", storages = [Storage("imaginne.xml")])
class ImaginneSettings : PersistentStateComponent<ImaginneSettings.State> {

    /**
     * Mutable properties with defaults and a no-argument constructor let XML serialization create
     * the bean and fill in only the stored values.
     */
    class State {
        /** Caminho do binário do `imaginne`. Vazio = auto-descoberta. */
        var binaryPath: String = ""

        /** URL da plataforma (controle remoto). */
        var platformUrl: String = DEFAULT_PLATFORM_URL
    }

    private var state = State()

    override fun getState(): State = state

    override fun loadState(loaded: State) {
        // The whole object is replaced, so a reference to the previous State kept elsewhere no
        // longer reflects the saved settings.
        state = loaded
    }

    companion object {
        const val DEFAULT_PLATFORM_URL = "https://platform.example"
        fun getInstance(): ImaginneSettings =
            ApplicationManager.getApplication().getService(ImaginneSettings::class.java)
    }
}
