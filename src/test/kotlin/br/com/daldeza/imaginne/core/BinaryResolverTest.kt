/*
 * Checks the order in which BinaryResolver picks the engine binary, and the cases where it refuses
 * one. FakeDeps plays the file system, environment and version probe: a path counts as a file only
 * if it is a key of its map, and probing that path reports the version stored for it. Each test
 * builds its own FakeDeps, calls resolve and reads the chosen origin, the overall reason or the
 * per-candidate reasons.
 */
package br.com.daldeza.imaginne.core

import br.com.daldeza.imaginne.core.binary.BinaryResolver
import br.com.daldeza.imaginne.core.binary.BinaryResolver.Origin
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BinaryResolverTest {
    /** Files on a fake disk, each with the version its `version --json` reports. */
    private class FakeDeps(
        val files: Map<String, String>,
        override val settingPath: String = "",
        override val env: Map<String, String> = emptyMap(),
        override val homeDir: String = "/home/ana",
    ) : BinaryResolver.Deps {
        /**
         * Each path the resolver probed, in order, so a test can prove that no probe happened.
         */
        val probed = mutableListOf<String>()
        override val windows = false
        override fun stat(path: String) = if (path in files) BinaryResolver.FileStat(true, 1) else null
        override fun realPath(path: String) = path
        override fun probe(path: String): BinaryResolver.Probe {
            probed += path
            // getValue throws for an unlisted path, so a probe can only succeed on a path that
            // stat already reported as present.
            return BinaryResolver.Probe(true, """{"version":"${files.getValue(path)}","engine_version":"9"}""")
        }
    }

    /**
     * Three places hold version 1.2.0, while /usr/bin holds a newer 3.0.0, so a PATH win would
     * show up as a version jump.
     */
    private val all = mapOf(
        "/cfg/imaginne" to "1.2.0",
        "/env/imaginne" to "1.2.0",
        "/home/ana/.imaginne/bin/imaginne" to "1.2.0",
        "/usr/bin/imaginne" to "3.0.0",
    )

    @Test
    fun `ordem - configuracao, IMAGINNE_BINARY, raiz de instalacao, PATH`() {
        val env = mapOf("IMAGINNE_BINARY" to "/env/imaginne", "PATH" to "/usr/bin")
        // The !! makes the test fail outright if nothing was chosen.
        fun chosen(d: FakeDeps) = BinaryResolver.resolve(d).chosen!!.origin
        // The configured path beats IMAGINNE_BINARY, even though both are set and valid.
        assertEquals(Origin.SETTING, chosen(FakeDeps(all, "/cfg/imaginne", env)))
        assertEquals(Origin.ENV, chosen(FakeDeps(all, env = env)))
        // A managed install wins over a newer one on PATH.
        assertEquals(Origin.INSTALL_ROOT, chosen(FakeDeps(all, env = mapOf("PATH" to "/usr/bin"))))
        // With the managed install removed from the fake disk, the search falls through to
        // /usr/bin from PATH.
        assertEquals(Origin.PATH, chosen(FakeDeps(all - "/home/ana/.imaginne/bin/imaginne", env = mapOf("PATH" to "/usr/bin"))))
    }

    @Test
    fun `caminho configurado inutil encerra a busca sem cair no PATH`() {
        val d = FakeDeps(all, "/nada/imaginne", mapOf("PATH" to "/usr/bin"))
        val r = BinaryResolver.resolve(d)
        assertFalse(r.ok)
        assertNull(r.chosen)
        assertTrue(r.reason.contains("nenhum arquivo neste caminho"), r.reason)
        // No probe ran at all, so the useless configured path stopped the search before PATH was
        // tried.
        assertTrue(d.probed.isEmpty())
    }

    @Test
    fun `versao abaixo do minimo e recusada`() {
        // 1.1.7 is one patch below the 1.1.8 minimum. It is the only candidate found, and the
        // rejection also shows up in the overall reason.
        val r = BinaryResolver.resolve(FakeDeps(mapOf("/usr/bin/imaginne" to "1.1.7"), env = mapOf("PATH" to "/usr/bin")))
        assertFalse(r.ok)
        assertEquals("TUI 1.1.7 está abaixo do mínimo 1.1.8", r.candidates.single { it.found }.reason)
        assertTrue(r.reason.contains("1.1.7"), r.reason)
    }
}
