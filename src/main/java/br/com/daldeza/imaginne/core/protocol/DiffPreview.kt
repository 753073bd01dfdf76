/*
 * Turns an engine payload map into a DiffPreview of a proposed file change. The companion parse
 * reads each field and rejects payloads of another kind.
 */
package br.com.daldeza.imaginne.core.protocol

import br.com.daldeza.imaginne.core.json.str
import br.com.daldeza.imaginne.core.json.strOrNull

/**
 * Pré-visualização de alteração de arquivo proposta pelo motor.
 */
data class DiffPreview(
    val path: String,
    val originalText: String,
    val proposedText: String,
    val languageId: String,
    val isNewFile: Boolean,
    val truncated: Boolean,
    val baseSha256: String?,
    val note: String,
) {
    companion object {
        /** Interpreta o payload; null quando ausente ou de outro tipo. */
        fun parse(p: Map<String, Any?>?): DiffPreview? {
            // Returns null for a null map, or when kind is non-empty and not "diff"; an empty kind
            // still parses as a diff.
            if (p == null || str(p, "kind").let { it.isNotEmpty() && it != "diff" }) return null
            // A flag is true only when its value is the Boolean true, so a string "true" or a
            // number gives false.
            return DiffPreview(
                path = str(p, "path"),
                originalText = str(p, "original_text"),
                proposedText = str(p, "proposed_text"),
                languageId = str(p, "language_id"),
                isNewFile = p["is_new_file"] == true,
                truncated = p["truncated"] == true,
                baseSha256 = strOrNull(p, "base_sha256"),
                note = str(p, "note"),
            )
        }
    }
}
