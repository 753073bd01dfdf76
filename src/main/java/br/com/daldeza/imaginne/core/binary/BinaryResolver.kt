/*
 * Chooses which executable to run and records why every other location was rejected. A path from
 * the settings or from the IMAGINNE_BINARY variable is used alone when present. Otherwise the
 * managed-install locations are probed first, then each PATH directory. Each location goes through
 * consider, which canonicalizes it, merges duplicates by real path and probes new ones for a file,
 * a version reply and the minimum version. Viable candidates are ranked by tier, then version,
 * then origin, then discovery order. All outside access goes through Deps, and SystemDeps
 * implements it with the real file system and child processes.
 */
package br.com.daldeza.imaginne.core.binary

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Locates the `imaginne` binary: an explicitly configured path first, otherwise managed installs and
 * PATH entries, ranked. Driven by an injected [Deps]; [SystemDeps] supplies the real file system,
 * process and environment access.
 */
object BinaryResolver {

    /** Minimal stat() result. */
    data class FileStat(val isFile: Boolean, val size: Long)

    /** Outcome of running `<path> version --json`. */
    data class Probe(val ok: Boolean, val stdout: String, val error: String = "")

    /** Everything the resolver needs from the outside world; fully injectable. */
    interface Deps {
        /** The configured override path; blank when unset. */
        val settingPath: String
        /** Environment variables (`IMAGINNE_BINARY`, `IMAGINNE_INSTALL_ROOT`, `LOCALAPPDATA`, `PATH`). */
        val env: Map<String, String>
        /** `$HOME` / `%USERPROFILE%`. */
        val homeDir: String
        /**
         * This flag sets the path separator, the executable name variants, the PATH list separator
         * and whether home-directory matching ignores case.
         */
        val windows: Boolean

        /** Stat of [path]; null when nothing exists there. */
        fun stat(path: String): FileStat?

        /** Canonical path (symlinks and `..` resolved). */
        fun realPath(path: String): String

        /** Runs `<path> version --json`. */
        fun probe(path: String): Probe

        /** Optional: a binary's sha256; null when not available. */
        fun sha256(path: String): String? = null
    }

    /**
     * This is the ranking tier, and TIER_RANK gives it first say. resolve promotes a PATH hit
     * under the home directory to MANAGED.
     */
    enum class Source { CONFIGURED, MANAGED, PATH }

    /**
     * Records where a path came from. ORIGIN_RANK uses it only to break ties between equal tier
     * and version.
     */
    enum class Origin { SETTING, ENV, INSTALL_ROOT, PER_USER_PATH, PATH }

    /** One evaluated location. Rejections keep their reason for diagnostics. */
    data class Candidate(
        var source: Source,
        var origin: Origin,
        val declaredPath: String,
        val realPath: String,
        val aliases: MutableList<String>,
        val ok: Boolean,
        val version: String = "",
        val engineVersion: String = "",
        val commit: String = "",
        val reason: String = "",
        val found: Boolean = false,
    )

    /**
     * On success ok is true and chosen is set. On failure chosen is null and reason explains why.
     * In both cases candidates keeps rejected entries in discovery order.
     */
    data class Resolution(
        val ok: Boolean,
        val chosen: Candidate?,
        val candidates: List<Candidate>,
        val reason: String = "",
    ) {
        /** Multi-line diagnostics description. */
        fun describe(sha256: String? = null): List<String> {
            val lines = mutableListOf<String>()
            if (ok && chosen != null) {
                val sum = if (sha256 != null) " sha256=$sha256" else ""
                lines += "[binary] escolhido ${chosen.realPath} — TUI ${chosen.version} / engine ${chosen.engineVersion} " +
                    "(${chosen.source.name.lowercase()}/${chosen.origin.name.lowercase()})$sum"
            } else {
                lines += "[binary] NÃO RESOLVIDO — $reason"
            }
            for (c in candidates) {
                // Identity comparison is enough because consider stores exactly one Candidate
                // instance per real path.
                val mark = if (c === chosen) "*" else " "
                // A version of 1.2.0 with an empty engine version renders as "v1.2.0/e?". A
                // candidate that never reported a version renders as "-".
                val id = if (c.version.isNotEmpty()) "v${c.version}/e${c.engineVersion.ifEmpty { "?" }}" else "-"
                val tail = if (c.ok) "" else " RECUSADO: ${c.reason}"
                lines += "[binary]  $mark ${c.source.name.lowercase()} ${c.origin.name.lowercase()} ${c.realPath} $id$tail"
            }
            return lines
        }
    }

    // Lower rank wins: the tier decides before the version does.
    private val TIER_RANK = mapOf(Source.CONFIGURED to 0, Source.MANAGED to 1, Source.PATH to 2)

    // Tie-breaker after tier and version: lower rank wins.
    private val ORIGIN_RANK = mapOf(
        Origin.SETTING to 0, Origin.ENV to 1, Origin.INSTALL_ROOT to 2,
        Origin.PER_USER_PATH to 3, Origin.PATH to 4,
    )

    private fun sep(windows: Boolean) = if (windows) "\\" else "/"
    private fun nameVariants(windows: Boolean): List<String> =
        if (windows) listOf("${BinaryContract.BINARY_NAME}.exe", BinaryContract.BINARY_NAME) else listOf(BinaryContract.BINARY_NAME)

    /** Install root: `IMAGINNE_INSTALL_ROOT` when set, else `~/.imaginne` (or `%LOCALAPPDATA%\Imaginne` on Windows). */
    fun installRoot(env: Map<String, String>, homeDir: String, windows: Boolean): String {
        // The override returns early, so it works even with an empty home. Trailing separators are
        // stripped, so "/opt/im/" becomes "/opt/im".
        env[BinaryContract.INSTALL_ROOT_ENV_VAR]?.trim()?.takeIf { it.isNotEmpty() }?.let { return it.trimEnd('/', '\\') }
        val home = homeDir.trim()
        if (home.isEmpty()) return ""
        val s = sep(windows)
        if (windows) {
            val local = env["LOCALAPPDATA"]?.trim()?.takeIf { it.isNotEmpty() } ?: "$home${s}AppData${s}Local"
            return "${local.trimEnd('/', '\\')}${s}Imaginne"
        }
        return "$home${s}.imaginne"
    }

    /** Managed-install binary paths for one OS, deterministically ordered. */
    fun managedBinaryPaths(env: Map<String, String>, homeDir: String, windows: Boolean): List<String> {
        val root = installRoot(env, homeDir, windows)
        if (root.isEmpty()) return emptyList()
        val s = sep(windows)
        val dir = if (windows) {
            val cut = root.lastIndexOf(s)
            val base = if (cut > 0) root.substring(0, cut) else root
            "$base${s}Programs${s}Imaginne"
        } else {
            "$root${s}bin"
        }
        return nameVariants(windows).map { "$dir$s$it" }
    }

    /** True when [realPath] sits under the user's home directory. */
    fun isPerUserPath(realPath: String, homeReal: String, windows: Boolean): Boolean {
        val h = homeReal.trimEnd('/', '\\')
        if (h.isEmpty()) return false
        // Case is folded only on Windows, where paths compare without regard to case.
        val norm = { x: String -> if (windows) x.lowercase() else x }
        // Appending the separator stops sibling prefixes from matching, so /home/ann2/x is not
        // under /home/ann.
        return norm(realPath).startsWith("${norm(h)}${sep(windows)}")
    }

    /** Settings first; search only when no explicit binary is configured. */
    fun resolve(deps: Deps): Resolution {
        val candidates = mutableListOf<Candidate>()
        val byReal = LinkedHashMap<String, Candidate>()
        val setting = deps.settingPath.trim()
        val env = deps.env[BinaryContract.BINARY_ENV_VAR]?.trim().orEmpty()

        // The setting wins over the environment variable. The third element is only the label used
        // in the failure message.
        val configured = when {
            setting.isNotEmpty() -> Triple(setting, Origin.SETTING, "a configuração «Caminho do imaginne»")
            env.isNotEmpty() -> Triple(env, Origin.ENV, BinaryContract.BINARY_ENV_VAR)
            else -> null
        }
        // A configured path ends the search: if it is unusable the result fails rather than
        // falling back to managed or PATH locations.
        if (configured != null) {
            val c = consider(deps, byReal, candidates, Source.CONFIGURED, configured.second, configured.first)
            return if (c != null && c.ok) Resolution(true, c, candidates)
            else Resolution(
                false, null, candidates,
                "${configured.third} aponta para \"${configured.first}\" — ${c?.reason ?: "inutilizável"}. " +
                    "Corrija ou limpe para procurar na instalação por usuário e no PATH.",
            )
        }

        // Managed installs in platform order, then PATH directories in PATH order.
        for (p in managedBinaryPaths(deps.env, deps.homeDir, deps.windows)) {
            consider(deps, byReal, candidates, Source.MANAGED, Origin.INSTALL_ROOT, p)
        }
        val home = deps.homeDir.trim()
        // Home is canonicalized so it compares correctly against canonical candidate paths when
        // home is a symlink. Any failure keeps the raw value.
        val homeReal = if (home.isEmpty()) home else try {
            deps.realPath(home).ifEmpty { home }
        } catch (e: Exception) {
            home
        }
        // Windows environments may spell the variable "Path", so both spellings are tried.
        val pathEnv = deps.env["PATH"] ?: deps.env["Path"] ?: ""
        val seen = HashSet<String>()
        for (dir in pathEnv.split(if (deps.windows) ';' else ':')) {
            val d = dir.trim()
            if (d.isEmpty()) continue
            val norm = d.trimEnd('/', '\\')
            // Directories are deduplicated after stripping trailing separators, so "/usr/bin" and
            // "/usr/bin/" are scanned once.
            if (!seen.add(norm)) continue
            val s = sep(deps.windows)
            for (name in nameVariants(deps.windows)) {
                // When the real path was already seen from a managed install, consider returns
                // that earlier candidate with origin INSTALL_ROOT. The origin check below
                // therefore leaves it unchanged.
                val c = consider(deps, byReal, candidates, Source.PATH, Origin.PATH, "$norm$s$name")
                // A PATH hit under the user's home counts as a managed install.
                if (c != null && c.origin == Origin.PATH && isPerUserPath(c.realPath, homeReal, deps.windows)) {
                    c.source = Source.MANAGED
                    c.origin = Origin.PER_USER_PATH
                }
            }
        }

        val viable = candidates.filter { it.ok }
        if (viable.isEmpty()) {
            return Resolution(false, null, candidates, explainEmpty(candidates))
        }
        // Tier decides first, so a MANAGED 1.2.0 beats a PATH 2.0.0. Next comes the version
        // comparison, with arguments passed b before a, the reverse of the other keys. Empty
        // versions count as "0.0.0". Origin rank follows, then position in candidates.
        val chosen = viable.sortedWith { a, b ->
            (TIER_RANK.getValue(a.source) - TIER_RANK.getValue(b.source)).takeIf { it != 0 }
                ?: BinaryContract.compare(b.version.ifEmpty { "0.0.0" }, a.version.ifEmpty { "0.0.0" })
                    .takeIf { it != 0 }
                ?: (ORIGIN_RANK.getValue(a.origin) - ORIGIN_RANK.getValue(b.origin)).takeIf { it != 0 }
                ?: (candidates.indexOf(a) - candidates.indexOf(b))
        }.first()
        return Resolution(true, chosen, candidates)
    }

    /**
     * Returns null only for a blank path. A location whose real path is already known is not
     * probed again: it is added as an alias, and the existing Candidate is returned.
     */
    private fun consider(
        deps: Deps,
        byReal: LinkedHashMap<String, Candidate>,
        candidates: MutableList<Candidate>,
        source: Source,
        origin: Origin,
        declared: String,
    ): Candidate? {
        val p = declared.trim()
        if (p.isEmpty()) return null
        // If canonicalization throws or returns an empty string, the trimmed declared path serves
        // as the dedup key.
        val real = try {
            deps.realPath(p).ifEmpty { p }
        } catch (e: Exception) {
            p
        }
        byReal[real]?.let {
            if (!it.aliases.contains(p)) it.aliases += p
            return it
        }
        val c = probeCandidate(deps, source, origin, p, real)
        byReal[real] = c
        candidates += c
        return c
    }

    /** One location → an evaluated [Candidate]; nothing qualifies without a readable, sufficient version. */
    private fun probeCandidate(deps: Deps, source: Source, origin: Origin, declared: String, real: String): Candidate {
        // Each rejection copies this base, which has ok false and an alias list seeded with the
        // declared path.
        val base = Candidate(source, origin, declared, real, mutableListOf(declared), false)
        // The real path is tried first and the declared path is a fallback; a stat exception
        // counts as "nothing there". Only this rejection leaves found false.
        val st = (try { deps.stat(real) } catch (e: Exception) { null })
            ?: (try { deps.stat(declared) } catch (e: Exception) { null })
            ?: return base.copy(reason = "nenhum arquivo neste caminho")
        if (!st.isFile) return base.copy(reason = "o caminho não é um arquivo", found = true)
        val out = try {
            deps.probe(real)
        } catch (e: Exception) {
            Probe(false, "", e.message ?: e.javaClass.simpleName)
        }
        if (!out.ok) {
            return base.copy(reason = "a consulta de versão falhou: ${out.error.ifEmpty { "saída diferente de zero" }}", found = true)
        }
        // Output that cannot be parsed rejects the candidate even when the process succeeded.
        val id = BinaryContract.parseVersionOutput(out.stdout)
            ?: return base.copy(reason = "o binário não informou uma versão legível", found = true)
        // A version below the minimum is rejected, but its version fields are kept so describe and
        // explainEmpty can show them.
        if (!BinaryContract.meetsMinimum(id.version)) {
            return base.copy(
                version = id.version, engineVersion = id.engineVersion, commit = id.commit,
                reason = "TUI ${id.version} está abaixo do mínimo ${BinaryContract.MIN_VERSION}", found = true,
            )
        }
        return base.copy(ok = true, version = id.version, engineVersion = id.engineVersion, commit = id.commit, found = true)
    }

    private fun explainEmpty(candidates: List<Candidate>): String {
        // Candidates with found true existed on disk. If none did, the message says nothing was
        // found; otherwise it lists each file's path, version and rejection reason.
        val found = candidates.filter { it.found }
        if (found.isEmpty()) {
            return "Nenhum `imaginne` na instalação por usuário nem no PATH. Instale o Imaginne (CLI) ou " +
                "indique o caminho nas configurações do plugin."
        }
        val why = found.joinToString("; ") { c ->
            "${c.realPath}${if (c.version.isNotEmpty()) " (v${c.version})" else ""}: ${c.reason}"
        }
        return "Achei ${found.size} arquivo(s) `imaginne`, nenhum utilizável — $why."
    }

    /** $HOME, %USERPROFILE% or the JVM user-home property, in that order. */
    fun homeFromEnv(env: Map<String, String>): String =
        env["HOME"]?.takeIf { it.isNotBlank() }
            ?: env["USERPROFILE"]?.takeIf { it.isNotBlank() }
            ?: System.getProperty("user.home").orEmpty()

    /** The real, spawning implementation. */
    class SystemDeps(
        override val settingPath: String,
        override val env: Map<String, String>,
        override val homeDir: String = homeFromEnv(env),
        override val windows: Boolean = System.getProperty("os.name").orEmpty()
            .lowercase().startsWith("windows"),
        private val probeTimeoutMs: Long = 10_000,
    ) : Deps {

        // Returning null lets probeCandidate fall back to the declared path. Outside Windows,
        // isFile is also false for a file without execute permission.
        override fun stat(path: String): FileStat? {
            val f = File(path)
            if (!f.exists()) return null
            // Windows has no POSIX execute bit.
            return FileStat(f.isFile && (windows || f.canExecute()), f.length())
        }

        override fun realPath(path: String): String =
            try {
                // toRealPath throws for a path that does not exist, which here returns the input
                // unchanged.
                Paths.get(path).toRealPath().toString()
            } catch (e: Exception) {
                path
            }

        override fun probe(path: String): Probe {
            val pb = ProcessBuilder(path, "version", "--json")
            // stdout is captured in memory; stderr is drained and discarded.
            pb.redirectErrorStream(false)
            // A deterministic environment: the resolver decides what the probe sees.
            pb.environment().clear()
            // The child sees exactly the Deps env map and nothing inherited from the JVM.
            pb.environment().putAll(env)
            val p = pb.start()
            // Closing stdin gives a child that reads input an immediate end of stream instead of a
            // wait until the timeout.
            p.outputStream.close()
            // Bounded capture: a version query must not pull megabytes into memory.
            val out = StringBuilder()
            // stdout and stderr are read on their own threads so a full pipe cannot stall the
            // child while waitFor blocks. Daemon threads cannot keep the JVM alive.
            val reader = Thread {
                try {
                    p.inputStream.bufferedReader().use { r ->
                        val buf = CharArray(4096)
                        var n: Int
                        while (r.read(buf).also { n = it } >= 0) {
                            // Reading continues after the cap so the pipe keeps draining. Since a
                            // chunk is appended whenever the length is under 65,536, the buffer
                            // can reach 65,535 + 4,096 = 69,631 chars.
                            if (out.length < 65_536) out.append(buf, 0, n)
                        }
                    }
                } catch (e: Exception) {
                }
            }.apply { isDaemon = true; start() }
            Thread {
                try {
                    // stderr is read to the end and discarded only to keep its pipe from filling.
                    p.errorStream.readAllBytes()
                } catch (e: Exception) {
                }
            }.apply { isDaemon = true; start() }
            // With the default 10,000 ms the message says "10 s". Integer division turns 1,500 ms
            // into "1 s".
            if (!p.waitFor(probeTimeoutMs, TimeUnit.MILLISECONDS)) {
                p.destroyForcibly()
                return Probe(false, "", "não respondeu em ${probeTimeoutMs / 1000} s")
            }
            // Waiting up to a second lets the reader thread append output still buffered when the
            // process exits.
            reader.join(1000)
            // A nonzero exit keeps whatever stdout was captured but marks the probe failed, with
            // the exit code as its error.
            return if (p.exitValue() == 0) Probe(true, out.toString())
            else Probe(false, out.toString(), "código ${p.exitValue()}")
        }

        // The file is streamed in 64 KiB blocks, so memory use does not grow with its size. Any
        // failure yields null instead of an exception.
        override fun sha256(path: String): String? = try {
            val md = MessageDigest.getInstance("SHA-256")
            Files.newInputStream(Path.of(path)).use { input ->
                val buf = ByteArray(65_536)
                var n: Int
                while (input.read(buf).also { n = it } >= 0) md.update(buf, 0, n)
            }
            // Each byte becomes two lowercase hex digits, so the digest is a 64-character string.
            md.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            null
        }
    }
}
