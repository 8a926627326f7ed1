/*
 * Stands in for the JSON library of the backend: a tiny reader and writer for the request and
 * reply bodies of the backend stand-in. Objects become Map<String, Any?>, arrays List<Any?>,
 * numbers Double, and the writer takes maps, lists, strings, numbers, booleans and null back.
 */
package backendstub

internal object Json {
    fun parse(text: String): Any? = Reader(text).run {
        val value = value()
        skipSpace()
        require(pos == text.length) { "trailing characters at $pos" }
        value
    }

    /** Parses a JSON object; a body that is empty, not JSON or not an object gives an empty map. */
    fun obj(text: String): Map<String, Any?> =
        runCatching { parse(text) }.getOrNull() as? Map<String, Any?> ?: emptyMap()

    fun write(value: Any?): String = StringBuilder().also { append(it, value) }.toString()

    private fun append(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is String -> quote(out, value)
            is Boolean, is Int, is Long -> out.append(value)
            is Number -> value.toDouble().let { if (it.isFinite()) out.append(it) else out.append("null") }
            is Map<*, *> -> {
                out.append('{')
                value.entries.forEachIndexed { i, (k, v) ->
                    if (i > 0) out.append(',')
                    quote(out, k.toString()); out.append(':'); append(out, v)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { i, v -> if (i > 0) out.append(','); append(out, v) }
                out.append(']')
            }
            else -> quote(out, value.toString())
        }
    }

    private fun quote(out: StringBuilder, s: String) {
        out.append('"')
        for (c in s) when {
            c == '"' -> out.append("\\\"")
            c == '\\' -> out.append("\\\\")
            c == '\n' -> out.append("\\n")
            c == '\r' -> out.append("\\r")
            c == '\t' -> out.append("\\t")
            c < ' ' -> out.append("\\u%04x".format(c.code))
            else -> out.append(c)
        }
        out.append('"')
    }

    private class Reader(val s: String) {
        var pos = 0

        fun skipSpace() { while (pos < s.length && s[pos].isWhitespace()) pos++ }

        fun value(): Any? {
            skipSpace()
            require(pos < s.length) { "unexpected end" }
            return when (s[pos]) {
                '{' -> {
                    pos++
                    val map = LinkedHashMap<String, Any?>()
                    skipSpace()
                    if (s[pos] == '}') { pos++; return map }
                    while (true) {
                        skipSpace()
                        val key = string()
                        skipSpace(); expect(':')
                        map[key] = value()
                        skipSpace()
                        if (s[pos++] == '}') return map
                        require(s[pos - 1] == ',') { "expected , at ${pos - 1}" }
                    }
                    @Suppress("UNREACHABLE_CODE") map
                }
                '[' -> {
                    pos++
                    val list = ArrayList<Any?>()
                    skipSpace()
                    if (s[pos] == ']') { pos++; return list }
                    while (true) {
                        list += value()
                        skipSpace()
                        if (s[pos++] == ']') return list
                        require(s[pos - 1] == ',') { "expected , at ${pos - 1}" }
                    }
                    @Suppress("UNREACHABLE_CODE") list
                }
                '"' -> string()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> {
                    val start = pos
                    while (pos < s.length && s[pos] in "+-0123456789.eE") pos++
                    s.substring(start, pos).toDouble()
                }
            }
        }

        fun expect(c: Char) { require(pos < s.length && s[pos] == c) { "expected $c at $pos" }; pos++ }

        fun literal(word: String, value: Any?): Any? {
            require(s.startsWith(word, pos)) { "bad literal at $pos" }
            pos += word.length
            return value
        }

        fun string(): String {
            expect('"')
            val out = StringBuilder()
            while (true) {
                require(pos < s.length) { "unterminated string" }
                val c = s[pos++]
                when (c) {
                    '"' -> return out.toString()
                    '\\' -> when (val e = s[pos++]) {
                        'n' -> out.append('\n'); 'r' -> out.append('\r'); 't' -> out.append('\t')
                        'b' -> out.append('\b'); 'f' -> out.append('\u000c')
                        'u' -> { out.append(s.substring(pos, pos + 4).toInt(16).toChar()); pos += 4 }
                        else -> out.append(e)
                    }
                    else -> out.append(c)
                }
            }
        }
    }
}
