package hydraulic.kotlin.utils.text

enum class CasingStyle {
    KEBAB_CASE
}

/** Converts a camelCase identifier to [style], e.g. `fileName` to `file-name`. */
fun String.toCasingStyle(style: CasingStyle): String = when (style) {
    CasingStyle.KEBAB_CASE -> replace(Regex("([a-z0-9])([A-Z])"), "$1-$2")
        .replace(Regex("([A-Z])([A-Z][a-z])"), "$1-$2")
        .lowercase()
}

/**
 * Expands brace groups as a shell does: `a.{b,c}.d` gives `a.b.d` and `a.c.d`. Groups may nest, and several groups
 * multiply in order. Text without a group (braces holding no comma) comes back as it is.
 */
fun braceExpandToSequence(text: String): Sequence<String> {
    var depth = 0
    var open = 0
    val commas = ArrayList<Int>()
    text.forEachIndexed { i, c ->
        if (c == '{' && depth++ == 0) {
            open = i
            commas.clear()
        } else if (c == ',' && depth == 1) {
            commas += i
        } else if (c == '}' && depth > 0 && --depth == 0 && commas.isNotEmpty()) {
            val prefix = text.substring(0, open)
            val suffix = text.substring(i + 1)
            return (listOf(open) + commas + i).zipWithNext { from, to -> text.substring(from + 1, to) }
                .asSequence()
                .flatMap { braceExpandToSequence(prefix + it + suffix) }
        }
    }
    return sequenceOf(text)
}

fun braceExpand(text: String): Iterable<String> = braceExpandToSequence(text).asIterable()

/**
 * Splits a command line into whitespace-separated tokens. Single or double quotes keep spaces together and are removed.
 * Each token comes with whether any part of it was quoted.
 */
fun String.splitQuoted(): List<Pair<String, Boolean>> {
    val tokens = ArrayList<Pair<String, Boolean>>()
    val token = StringBuilder()
    var quote: Char? = null
    var quoted = false
    for (c in this) {
        when {
            quote != null -> if (c == quote) quote = null else token.append(c)
            c == '"' || c == '\'' -> {
                quote = c
                quoted = true
            }
            c.isWhitespace() -> if (token.isNotEmpty() || quoted) {
                tokens += token.toString() to quoted
                token.clear()
                quoted = false
            }
            else -> token.append(c)
        }
    }
    if (token.isNotEmpty() || quoted) tokens += token.toString() to quoted
    return tokens
}

fun Iterable<String>.joinToLines(): String = joinToString("\n")
