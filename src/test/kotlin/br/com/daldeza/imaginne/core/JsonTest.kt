/*
 * Checks Json on both sides: parse then stringify gives back an equal map, and malformed text or a
 * top-level value that is not an object throws ParseException.
 */
package br.com.daldeza.imaginne.core

import br.com.daldeza.imaginne.core.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class JsonTest {
    @Test
    fun `texto volta igual do parse ao stringify, com escapes e numeros`() {
        val text = """{"a":"x\"\\\n\u0001é","n":-12,"d":1.5,"b":true,"z":null,"l":[1,{"k":"v"}]}"""
        val m = Json.parseObject(text)
        assertEquals("x\"\\\n\u0001é", m["a"])
        // Integers come back as Long and decimals as Double, so the asserts must use -12L and 1.5.
        assertEquals(-12L, m["n"])
        assertEquals(1.5, m["d"])
        assertEquals(listOf(1L, mapOf("k" to "v")), m["l"])
        assertEquals(m, Json.parseObject(Json.stringify(m)))
        assertEquals("\"\\u0001\"", Json.stringify("\u0001"))
    }

    @Test
    fun `texto ruim ou topo que nao e objeto lanca ParseException`() {
        // The bad inputs are a top-level array, a missing value, trailing text, an empty string
        // and an unknown escape.
        for (bad in listOf("[1]", "{\"a\":}", "{\"a\":1} x", "", "{\"a\":\"\\q\"}")) {
            assertThrows<Json.ParseException>(bad) { Json.parseObject(bad) }
        }
    }
}
