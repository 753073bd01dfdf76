/*
 * Compares semantic version strings and extracts a client and engine identity from a binary's
 * version output. `compare` parses both strings into numeric major, minor and patch parts plus
 * prerelease identifiers, and `meetsMinimum` checks a version against `MIN_VERSION`.
 * `parseVersionOutput` first tries a JSON object embedded in the output, then falls back to regex
 * scans of labeled lines and banners. No mutable state is kept, so the functions can be called in
 * any order.
 */
package br.com.daldeza.imaginne.core.binary

import br.com.daldeza.imaginne.core.json.Json

object BinaryContract {

    const val BINARY_NAME = "imaginne"
    const val MIN_VERSION = "1.1.8"
    const val BINARY_ENV_VAR = "IMAGINNE_BINARY"

    const val INSTALL_ROOT_ENV_VAR = "IMAGINNE_INSTALL_ROOT"

    /** Identity parsed from the version output: `version` is the client version,
     *  `engineVersion` the engine version. */
    data class Identity(val version: String, val engineVersion: String, val commit: String = "")

    private data class Semver(
        val major: Int, val minor: Int, val patch: Int, val pre: List<String>,
    )

    /**
     * Leading v or V and build metadata after '+' are dropped. The prerelease is the text after
     * the first '-', split on dots with empty pieces removed; "v1.2.3-rc.1+abc" gives 1, 2, 3 and
     * ["rc", "1"].
     */
    private fun parse(raw: String): Semver {
        val v = raw.trim().removePrefix("v").removePrefix("V")
        val noBuild = v.substringBefore('+')
        val core = noBuild.substringBefore('-')
        val pre = if ('-' in noBuild) {
            noBuild.substringAfter('-').split('.').filter { it.isNotEmpty() }
        } else emptyList()
        val parts = core.split('.')
        return Semver(part(parts, 0), part(parts, 1), part(parts, 2), pre)
    }

    /**
     * Missing or non-numeric parts become 0, so "1.2" equals "1.2.0".
     */
    private fun part(parts: List<String>, i: Int): Int = parts.getOrNull(i)?.toIntOrNull() ?: 0

    /** SemVer comparison: returns negative/zero/positive when a is lower/equal/higher than b. */
    fun compare(a: String, b: String): Int {
        val x = parse(a)
        val y = parse(b)
        if (x.major != y.major) return x.major.compareTo(y.major)
        if (x.minor != y.minor) return x.minor.compareTo(y.minor)
        if (x.patch != y.patch) return x.patch.compareTo(y.patch)

        // A release ranks above any prerelease of the same core, so "1.1.8" beats "1.1.8-rc.1".
        if (x.pre.isEmpty() && y.pre.isNotEmpty()) return 1
        if (x.pre.isNotEmpty() && y.pre.isEmpty()) return -1
        for (i in 0 until maxOf(x.pre.size, y.pre.size)) {
            // When every shared identifier matches, the shorter list ranks lower: "rc" is below
            // "rc.1".
            val p = x.pre.getOrNull(i) ?: return -1
            val q = y.pre.getOrNull(i) ?: return 1
            val np = p.toIntOrNull()
            val nq = q.toIntOrNull()
            when {
                // Numeric identifiers compare as numbers ("2" below "10") and rank below
                // alphanumeric ones, which compare as text ("alpha" below "beta").
                np != null && nq != null -> if (np != nq) return np.compareTo(nq)
                np != null -> return -1
                nq != null -> return 1
                p != q -> return p.compareTo(q)
            }
        }
        return 0
    }

    /**
     * A prerelease of the minimum, such as "1.1.8-beta", fails this check.
     */
    fun meetsMinimum(version: String): Boolean = compare(version, MIN_VERSION) >= 0

    /**
     * Parse the version stdout into its identity. Prefers the JSON object
     * (`{version, engine_version, commit, ...}`); falls back to the labeled text lines
     * (`Client-Version:` / `Engine-Version:`, then the bare `IMAGINNE TUI v` / `Engine v`
     * banner). Returns null when no client version can be found.
     */
    fun parseVersionOutput(stdout: String): Identity? {
        // Spanning the first '{' to the last '}' skips surrounding text. Invalid JSON, or JSON
        // without a non-empty "version", falls through to the line scan.
        val start = stdout.indexOf('{')
        val end = stdout.lastIndexOf('}')
        if (start >= 0 && end > start) {
            try {
                val obj = Json.parseObject(stdout.substring(start, end + 1))
                val v = (obj["version"] as? String)?.trim().orEmpty()
                if (v.isNotEmpty()) {
                    return Identity(
                        version = v,
                        engineVersion = (obj["engine_version"] as? String)?.trim().orEmpty(),
                        commit = (obj["commit"] as? String)?.trim().orEmpty(),
                    )
                }
            } catch (_: Json.ParseException) {
                // Fall through to the labeled-line scan.
            }
        }
        // A labeled line must hold only its label and one token. The banner forms ignore case, and
        // text may follow the engine banner.
        var version = Regex("""(?m)^\s*Client-Version:\s*(\S+)\s*$""").find(stdout)?.groupValues?.get(1).orEmpty()
        var engine = Regex("""(?m)^\s*Engine-Version:\s*(\S+)\s*$""").find(stdout)?.groupValues?.get(1).orEmpty()
        if (version.isEmpty()) {
            version = Regex("""(?mi)^\s*IMAGINNE TUI v(\S+)\s*$""").find(stdout)?.groupValues?.get(1).orEmpty()
        }
        if (engine.isEmpty()) {
            engine = Regex("""(?mi)^\s*Engine v(\S+)""").find(stdout)?.groupValues?.get(1).orEmpty()
        }
        // The engine version may be empty, and the commit stays at its default.
        return if (version.isEmpty()) null else Identity(version, engine)
    }
}
