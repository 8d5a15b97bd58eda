/*
 * Produces an INI file's name and text from a Config, and computes both once at construction. The
 * name and content come from values read through config.opt. If those are absent, the code falls
 * back to a suggested name or to rendering. Rendering groups entries by sections whose names start
 * with an upper-case letter, checks the required sections and orders them. err appends the
 * optional suggestion to each user-facing failure.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigValueType
import hydraulic.utils.error.UserError

/**
 * A [Config] that can represent an INI file. The `file-name` and `content` keys may be given directly; otherwise the content
 * is rendered from the top-level keys starting with an upper case letter, each of which is a section, and the entries within
 * each section are serialised in alphabetical order.
 */
class ConfigAsINIFile(
    config: Config,
    requiredSections: List<String>?,
    private val errorSuggestion: String?,
    yesNoBooleans: Boolean,
    suggestedFileName: String?
) {
    private val _fileName: String? by config.opt(preread = true)
    private val _content: String? by config.opt(preread = true)


    /**
     * The value read from config wins, then suggestedFileName; with neither, construction fails
     * with a UserError.
     */
    val fileName: String = _fileName
        ?: suggestedFileName
        ?: err("You must specify a file-name key for an INI block")

    /**
     * Required sections and yes/no booleans apply only when rendering; content given directly is
     * used as is and is not checked.
     */
    val content = _content ?: render(config, requiredSections ?: emptyList(), yesNoBooleans)

    private fun err(string: String): Nothing {
        throw UserError(string + if (errorSuggestion != null)
            "\n" + errorSuggestion
        else
            ""
        )
    }

    private fun render(config: Config, requiredSections: List<String>, yesNoBooleans: Boolean): String {
        val contentBySection = config.root().keys.filter { it[0].isUpperCase() }.associate { sectionName ->
            val section = config.getObject(sectionName)
            val sectionPairs = section.keys.sorted().flatMap { key ->
                val v = section.getValue(key)

                // A list yields one line per element under the same key, so a = [1, 2] renders as
                // a=1 and a=2.
                val values = if (v.valueType() == ConfigValueType.LIST)
                    (v as ConfigList).map { it.unwrapped() }
                else
                    listOf(v.unwrapped())

                // Null values are dropped: a null scalar emits no line, and null list elements are
                // skipped.
                values.filterNotNull().map { value ->
                    buildString {
                        v.commentsTo(this)

                        append(key)
                        append("=")

                        append(
                            when (value) {
                                is Boolean -> {
                                    if (yesNoBooleans)
                                        if (value)
                                            "yes"
                                        else
                                            "no"
                                    else
                                        value.toString()
                                }
                                is String -> value.trim()
                                is Number -> value.toString()
                                else -> throw UserError("INI file values can only be booleans, strings or numbers, but $sectionName.$key was ${value::class.java.name}")
                            }
                        )
                    }
                }
            }.joinToString(separator = "\n")

            // Each section ends with a newline and sections are joined by another, which leaves a
            // blank line between them; an empty section gives its header followed by an empty
            // line.
            sectionName to buildString {
                config.root().get(sectionName)!!.commentsTo(this)

                append("[$sectionName]")
                append('\n')
                append(sectionPairs)
                append('\n')
            }
        }

        requiredSections.forEach {
            if (contentBySection[it] == null) {
                err("The INI file must have a [$it] section.")
            }
        }

        val remainingSections = contentBySection.keys.minus(requiredSections.toSet())

        // Required sections come first in the listed order, then the rest in the order of the
        // root's key set.
        return (requiredSections.map { contentBySection[it]!! } + remainingSections.map { contentBySection[it]!! }).joinToString(separator = "\n")
    }
}
