/*
 * Accessors read typed values from a decoded JSON map, giving an empty default or null when a key
 * is missing or holds another type; int_ reuses long_, and strings reuses list. Json parses and
 * writes the JSON text itself.
 */
package br.com.daldeza.imaginne.core.json

/**
 * Acessores mínimos para leitura tolerante de um Map<String, Any?> decodificado de JSON
 * (campos ausentes ou tipos errados viram null/vazio, nunca exceção).
 */

fun str(m: Map<String, Any?>, key: String): String = m[key] as? String ?: ""
fun strOrNull(m: Map<String, Any?>, key: String): String? = m[key] as? String
fun long_(m: Map<String, Any?>, key: String): Long? = when (val v = m[key]) {
    is Long -> v
    is Int -> v.toLong()
    is Double -> if (v == kotlin.math.round(v)) v.toLong() else null
    else -> null
}
/**
 * Out-of-range values such as 3000000000 give null instead of wrapping.
 */
fun int_(m: Map<String, Any?>, key: String): Int? = long_(m, key)?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
fun bool(m: Map<String, Any?>, key: String): Boolean = m[key] == true
@Suppress("UNCHECKED_CAST")
fun obj(m: Map<String, Any?>, key: String): Map<String, Any?>? = m[key] as? Map<String, Any?>
fun list(m: Map<String, Any?>, key: String): List<Any?> = m[key] as? List<Any?> ?: emptyList()
fun strings(m: Map<String, Any?>, key: String): List<String> = list(m, key).filterIsInstance<String>()

/** JSON mínimo: objetos viram LinkedHashMap, arrays List, números Long ou Double. */
object Json {
    class ParseException(message: String) : Exception(message)

    /** Lê um texto cujo topo é um objeto; texto inválido lança [ParseException]. */
    fun parseObject(text: String): Map<String, Any?> {
        val r = Reader(text)
        val v = r.value()
        r.ws()
        if (r.i != text.length) throw ParseException("texto após o valor em ${r.i}")
        @Suppress("UNCHECKED_CAST")
        return v as? Map<String, Any?> ?: throw ParseException("o topo não é um objeto")
    }

    fun stringify(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

    private fun write(sb: StringBuilder, v: Any?) {
        when (v) {
            null -> sb.append("null")
            is String -> quote(sb, v)
            is Boolean, is Int, is Long, is Short, is Byte -> sb.append(v.toString())
            is Number -> v.toDouble().let { sb.append(if (it.isFinite()) v.toString() else "null") }
            is Map<*, *> -> {
                sb.append('{')
                v.entries.forEachIndexed { i, (k, x) ->
                    if (i > 0) sb.append(',')
                    quote(sb, k.toString()); sb.append(':'); write(sb, x)
                }
                sb.append('}')
            }
            is Iterable<*> -> {
                sb.append('[')
                v.forEachIndexed { i, x -> if (i > 0) sb.append(','); write(sb, x) }
                sb.append(']')
            }
            is Array<*> -> write(sb, v.asList())
            else -> quote(sb, v.toString())
        }
    }

    private fun quote(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) when {
            c == '"' -> sb.append("\\\"")
            c == '\\' -> sb.append("\\\\")
            c == '\n' -> sb.append("\\n")
            c == '\r' -> sb.append("\\r")
            c == '\t' -> sb.append("\\t")
            c < ' ' || c == '\u2028' || c == '\u2029' -> sb.append("\\u%04x".format(c.code))
            else -> sb.append(c)
        }
        sb.append('"')
    }

    private class Reader(val s: String) {
        var i = 0

        fun fail(what: String): Nothing = throw ParseException("$what em $i")

        fun ws() {
            while (i < s.length && s[i] in " \t\r\n") i++
        }

        fun value(): Any? {
            ws()
            if (i >= s.length) fail("fim inesperado")
            return when (s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> num()
            }
        }

        fun word(w: String, v: Any?): Any? {
            if (!s.startsWith(w, i)) fail("valor inválido")
            i += w.length
            return v
        }

        fun obj(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>()
            i++
            ws()
            if (i < s.length && s[i] == '}') { i++; return m }
            while (true) {
                ws()
                if (i >= s.length || s[i] != '"') fail("chave esperada")
                val k = str()
                ws()
                if (i >= s.length || s[i] != ':') fail("':' esperado")
                i++
                m[k] = value()
                ws()
                when (s.getOrNull(i++)) {
                    ',' -> continue
                    '}' -> return m
                    else -> fail("',' ou '}' esperado")
                }
            }
        }

        fun arr(): List<Any?> {
            val l = ArrayList<Any?>()
            i++
            ws()
            if (i < s.length && s[i] == ']') { i++; return l }
            while (true) {
                l.add(value())
                ws()
                when (s.getOrNull(i++)) {
                    ',' -> continue
                    ']' -> return l
                    else -> fail("',' ou ']' esperado")
                }
            }
        }

        fun str(): String {
            val sb = StringBuilder()
            i++
            while (true) {
                if (i >= s.length) fail("texto sem fim")
                val c = s[i++]
                when {
                    c == '"' -> return sb.toString()
                    c < ' ' -> fail("caractere de controle no texto")
                    c != '\\' -> sb.append(c)
                    else -> when (s.getOrNull(i++)) {
                        '"' -> sb.append('"')
                        '\\' -> sb.append('\\')
                        '/' -> sb.append('/')
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000c')
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        't' -> sb.append('\t')
                        'u' -> {
                            val h = s.substring(i, minOf(i + 4, s.length))
                            sb.append(h.takeIf { it.length == 4 }?.toIntOrNull(16)?.toChar() ?: fail("escape \\u inválido"))
                            i += 4
                        }
                        else -> fail("escape inválido")
                    }
                }
            }
        }

        fun num(): Any {
            val m = NUMBER.find(s, i)?.takeIf { it.range.first == i } ?: fail("valor inválido")
            i = m.range.last + 1
            val t = m.value
            return if (t.any { it in ".eE" }) t.toDouble() else t.toLongOrNull() ?: t.toDouble()
        }
    }

    private val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
}
