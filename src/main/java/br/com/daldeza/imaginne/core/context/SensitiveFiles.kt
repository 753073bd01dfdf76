/*
 * Decides from the base name alone whether a path is sensitive, using case-insensitive patterns
 * and an exemption pattern that is checked first.
 */
package br.com.daldeza.imaginne.core.context

/**
 * Padrões de arquivos sensíveis. Nunca enviamos o conteúdo deles.
 */
object SensitiveFiles {
    private const val DATA_EXT = "json|ya?ml|toml|ini|txt|xml|conf|cfg|properties"
    private val DOTENV_TEMPLATE = Regex("^\\.env\\.(example|sample|template|dist|defaults)$", RegexOption.IGNORE_CASE)
    private val RULES = listOf(
        Regex("^\\.env(\\..+)?$", RegexOption.IGNORE_CASE),
        Regex("\\.(pem|key|pfx|p12|p8|keystore|jks|pgc)$", RegexOption.IGNORE_CASE),
        Regex("^id_(rsa|dsa|ecdsa|ed25519)(\\..*)?$", RegexOption.IGNORE_CASE),
        Regex("^(?:\\.?kubeconfig|.*\\.kubeconfig)(?:\\.(?:$DATA_EXT))?$", RegexOption.IGNORE_CASE),
        Regex("^(\\.npmrc|\\.netrc|\\.pgpass|\\.git-credentials)$", RegexOption.IGNORE_CASE),
        Regex("^credentials(?:\\.(?:$DATA_EXT))?$", RegexOption.IGNORE_CASE),
        Regex("^secrets?(?:\\.(?:$DATA_EXT))?$", RegexOption.IGNORE_CASE),
        Regex("^\\.htpasswd$", RegexOption.IGNORE_CASE),
    )

    fun isSensitive(path: String): Boolean {
        // Trailing separators are removed so that a path ending in / still yields its last
        // segment; a blank path is not sensitive.
        val trimmed = path.trim().trimEnd('/', '\\')
        if (trimmed.isEmpty()) return false
        val base = trimmed.substringAfterLast('/').substringAfterLast('\\')
        // Templates are exempt before any rule runs: .env.example passes, while .env.local matches
        // the first rule.
        if (DOTENV_TEMPLATE.matches(base)) return false
        return RULES.any { it.containsMatchIn(base) }
    }
}
