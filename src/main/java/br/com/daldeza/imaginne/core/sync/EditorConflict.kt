/*
 * Decides whether a mediated write may proceed or must be denied because the file open in the
 * editor does not match what the model read. `evaluate` takes a snapshot of the document in
 * `DocumentState` and the model's base in `WriteBase`, built from a `DiffPreview`, and returns a
 * `Verdict`. An unsaved buffer is checked first. After that the buffer is compared with the base
 * by full text, then by whole-file hash (`candidateHashes` and `sha256Hex`), then by prefix.
 * `toUi` and `denyParams` turn a conflict into maps for the UI and for the deny sent to the
 * engine.
 */
package br.com.daldeza.imaginne.core.sync

import br.com.daldeza.imaginne.core.protocol.DiffPreview
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * Conflito do editor.
 *
 * Decide se a mediação de uma escrita pode ser permitida ou precisa ser NEGADA, para o próprio
 * Imaginne pedir ao usuário que resolva a situação do arquivo aberto no editor. O conteúdo que o
 * modelo leu é conferido pelo texto completo, pelo hash do arquivo inteiro ou, em último caso,
 * por prefixo.
 */
object EditorConflict {

    /** Mensagem ao usuário quando o buffer carrega mudança que o modelo não leu. */
    const val DIRTY_MESSAGE =
        "Salve ou descarte as alterações do editor antes de permitir — ou negue, e o Imaginne " +
            "vai pedir isso a você."

    /** Mensagem ao usuário quando o buffer divergiu do que o modelo leu. */
    const val DIVERGENT_MESSAGE =
        "O conteúdo aberto no editor não é o que o Imaginne usou para calcular a mudança. Negue " +
            "para ele reler o arquivo (ou sincronize e reavalie)."

    /**
     * Frase usada como `reason` do deny quando o engine ainda não reconhece `editor_conflict`;
     * ver [denyParams].
     */
    const val ENGINE_PHRASE =
        "o arquivo tem alterações não salvas no editor; peça para salvar ou descartar"

    /** Modo de conflito — `wire` é o valor mandado ao protocolo. */
    enum class Kind(val wire: String) {
        /**
         * The `wire` strings are what `toUi` places under the "kind" key.
         */
        DIRTY("dirty"),
        DIVERGENT("divergent"),
    }

    /**
     * Os fatos que a decisão precisa do documento, sem acoplar a uma referência de framework. O
     * [text] é um snapshot, não a referência viva.
     */
    data class DocumentState(
        val text: String,
        val unsaved: Boolean,
        val lineSeparator: String = "\n",
        val charset: Charset = StandardCharsets.UTF_8,
        val hasBom: Boolean = false,
    )

    /** A base que o modelo leu, copiada do `DiffPreview`. */
    data class WriteBase(
        val originalText: String?,
        val truncated: Boolean,
        val baseSha256: String?,
        val isNewFile: Boolean,
    ) {
        companion object {
            /** Monta a base a partir do `DiffPreview` mediado; `null` se não houver preview. */
            fun of(p: DiffPreview?): WriteBase? = p?.let {
                // Copies only the four fields `evaluate` reads. A null preview yields a null base,
                // which `evaluate` treats as nothing to compare.
                WriteBase(it.originalText, it.truncated, it.baseSha256, it.isNewFile)
            }
        }
    }

    /** Decisão sobre se a mediação pode seguir. */
    sealed class Verdict {
        /** Pode mediar normalmente. */
        object Clean : Verdict() {
            /**
             * Overrides `toString` so logs show the plain name rather than the default object
             * identity.
             */
            override fun toString(): String = "Clean"
        }

        /** O Imaginne precisa NEGAR e pedir a situação ao usuário. */
        data class Conflict(val kind: Kind, val message: String) : Verdict()

        /** Forma para a UI. `null` se [Clean]. */
        fun toUi(): Map<String, Any>? = when (this) {
            is Clean -> null
            is Conflict -> linkedMapOf<String, Any>("kind" to kind.wire, "message" to message)
        }
    }

    /**
     * Avalia conflito na mediação de uma escrita. Com [doc] `null` (arquivo não aberto) sai
     * [Verdict.Clean].
     *
     * Ordem:
     * 1. **buffer não salvo bloqueia SEMPRE** — nega primeiro, para o usuário salvar ou descartar
     *    e aí reavaliar.
     * 2. Limpo → confronta o buffer com a [base] (conteúdo completo, hash, prefixo).
     */
    fun evaluate(doc: DocumentState?, base: WriteBase?): Verdict {
        // Sem documento aberto não há o que comparar.
        if (doc == null) return Verdict.Clean
        // Checked before the base is examined, so an unsaved buffer blocks even when there is no
        // preview to compare against.
        if (doc.unsaved) {
            return Verdict.Conflict(Kind.DIRTY, DIRTY_MESSAGE)
        }
        // Sem base, não há com o quê confrontar o buffer.
        if (base == null) return Verdict.Clean
        // Arquivo novo: nada a conferir.
        if (base.isNewFile) {
            return Verdict.Clean
        }
        // Normalized once, for the full-text and prefix branches. The hash branch uses the raw
        // `doc.text` instead, because hashes depend on exact bytes.
        val bufferText = normalize(doc.text)
        // Branch order matters: a complete, untruncated text wins even when a hash is also
        // present, and the hash is preferred over the prefix check.
        return when {
            // O conteúdo completo chegou → compara direto.
            base.originalText != null && !base.truncated ->
                if (normalize(base.originalText) == bufferText) Verdict.Clean
                else Verdict.Conflict(Kind.DIVERGENT, DIVERGENT_MESSAGE)
            // Truncado: a base é o hash do arquivo inteiro; aceita as variações de separador,
            // charset e BOM do documento.
            !base.baseSha256.isNullOrEmpty() -> {
                // This builds the hash set from the document's own text, separator and charset,
                // not from the normalized buffer.
                val candidates = candidateHashes(doc)
                // Lowercased because `sha256Hex` always emits lowercase hex, while the base hash
                // may arrive in either case.
                if (base.baseSha256.lowercase() in candidates) Verdict.Clean
                else Verdict.Conflict(Kind.DIVERGENT, DIVERGENT_MESSAGE)
            }
            // Só o conteúdo truncado, sem hash: confere por prefixo, sem o último caractere.
            base.originalText != null -> {
                // The base's last character is dropped before the prefix test. For example, a base
                // "abcd" becomes "abc", and a buffer "abcXYZ" then counts as Clean.
                val contained = normalize(base.originalText).dropLast(1)
                if (bufferText.startsWith(contained)) Verdict.Clean
                else Verdict.Conflict(Kind.DIVERGENT, DIVERGENT_MESSAGE)
            }
            // Truncado e sem hash nem conteúdo: não há como conferir.
            else -> Verdict.Clean
        }
    }

    /** Remove o BOM inicial e normaliza as quebras de linha para `\n`. */
    fun normalize(s: String): String =
        (if (s.startsWith("\uFEFF")) s.substring(1) else s).replace("\r\n", "\n").replace('\r', '\n')

    /**
     * Hashes plausíveis pelos quais o modelo possa ter lido o arquivo: o texto com `\n` ou com o
     * separador do documento, no charset do documento ou em UTF-8, com e sem BOM.
     */
    fun candidateHashes(doc: DocumentState): Set<String> {
        // With a separator of "\n" the replace returns the same string, so the set keeps one text
        // instead of two.
        val texts = linkedSetOf(doc.text, doc.text.replace("\n", doc.lineSeparator))
        // If the document's charset is already UTF-8, the set collapses to a single entry.
        val charsets = linkedSetOf(doc.charset, StandardCharsets.UTF_8)
        return buildSet {
            // Two texts times two charsets, each with and without a BOM, gives at most 8 hashes. A
            // default UTF-8, "\n" document yields 2: plain, and with the UTF-8 BOM.
            for (t in texts) for (cs in charsets) {
                // Characters the charset cannot encode are replaced during encoding, so that hash
                // may differ from the file's real bytes.
                val body = t.toByteArray(cs)
                // This is the hash of the bytes without any BOM.
                add(sha256Hex(body))
                // Também o hash com o BOM do charset, se ele tiver um.
                bomFor(cs)?.let { add(sha256Hex(it + body)) }
            }
        }
    }

    /** BOM da família de byte-order do charset, pelo nome exato; `null` se não houver. */
    private fun bomFor(cs: Charset): ByteArray? =
        when (cs.name().uppercase()) {
            "UTF-8" -> byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
            "UTF-16LE" -> byteArrayOf(0xFF.toByte(), 0xFE.toByte())
            "UTF-16BE" -> byteArrayOf(0xFE.toByte(), 0xFF.toByte())
            else -> null
        }

    /**
     * Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters. Negative
     * bytes still print as two digits, for example -1 prints as "ff".
     */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Parâmetros do deny de uma mediação em conflito. [engineKnowsEditorConflict] escolhe o
     * `reason`: o código `editor_conflict` ou a [ENGINE_PHRASE].
     */
    fun denyParams(
        sessionId: String,
        requestId: String,
        engineKnowsEditorConflict: Boolean,
    ): Map<String, Any> = linkedMapOf(
        "session_id" to sessionId,
        "request_id" to requestId,
        "decision" to "deny",
        "code" to "editor_conflict",
        "reason" to if (engineKnowsEditorConflict) "editor_conflict" else ENGINE_PHRASE,
    )
}
