/*
 * Extension accessors read typed values from a decoded JSON map, giving an empty default or null
 * when a key is missing or holds another type; int reuses long, and strings reuses list.
 */
package br.com.daldeza.imaginne.core.json

/**
 * Acessores mínimos para leitura tolerante de um Map<String, Any?> decodificado de JSON
 * (campos ausentes ou tipos errados viram null/vazio, nunca exceção).
 */

fun Map<String, Any?>.str(key: String): String = this[key] as? String ?: ""
fun Map<String, Any?>.strOrNull(key: String): String? = this[key] as? String
fun Map<String, Any?>.long(key: String): Long? = when (val v = this[key]) {
    is Long -> v
    is Int -> v.toLong()
    is Double -> if (v == kotlin.math.round(v)) v.toLong() else null
    else -> null
}
/**
 * Out-of-range values such as 3000000000 give null instead of wrapping.
 */
fun Map<String, Any?>.int(key: String): Int? = long(key)?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
fun Map<String, Any?>.bool(key: String): Boolean = this[key] == true
@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.obj(key: String): Map<String, Any?>? = this[key] as? Map<String, Any?>
fun Map<String, Any?>.list(key: String): List<Any?> = this[key] as? List<Any?> ?: emptyList()
fun Map<String, Any?>.strings(key: String): List<String> = list(key).filterIsInstance<String>()
