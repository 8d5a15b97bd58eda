/*
 * Formats a parse failure message that carries only the exception's message, without config JSON.
 */
package hydraulic.config

internal class UnrenderableParseFailureMessage(
	private val e: Exception
) : () -> String {
	override fun invoke(): String =
		"Failed parsing config and could not render to partially resolved JSON: ${e.message}"
}
