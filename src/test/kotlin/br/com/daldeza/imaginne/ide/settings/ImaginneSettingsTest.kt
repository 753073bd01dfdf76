/*
 * Saves changed settings through the application, loads them into a new ImaginneSettings, and
 * checks that both values survive.
 */
package br.com.daldeza.imaginne.ide.settings

import com.intellij.openapi.application.ApplicationManager
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ImaginneSettingsTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `configuracoes gravadas sao relidas numa carga nova`() {
        // Both the written file and the reload use the temporary config folder.
        System.setProperty("idea.config.path", dir.toString())
        val app = ApplicationManager.getApplication()
        ImaginneSettings.getInstance().state.apply { binaryPath = "/opt/imaginne/bin/imaginne"; platformUrl = "https://rc.example" }
        // Writes the shared instance's state to disk, which the reload below depends on.
        app.saveSettings()

        val fresh = ImaginneSettings()
        // A new instance reads only from the saved file, so matching values prove the write.
        app.loadState(fresh)
        assertEquals("/opt/imaginne/bin/imaginne", fresh.state.binaryPath)
        assertEquals("https://rc.example", fresh.state.platformUrl)
    }
}
