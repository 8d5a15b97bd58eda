/*
 * Builds a parse failure message with the config's redacted, partially resolved JSON appended.
 */
package hydraulic.config

import com.typesafe.config.Config

internal class ParseFailureMessage(
	private val loader: VersionedConfigFileLoader<*>,
	private val config: Config,
	private val e: Exception,
) : () -> String {
	override fun invoke(): String {
		// Only the second, redacted result is rendered; the first is discarded.
		val (_, redacted) = loader.dropAndRedact(config.partiallyResolved)
		val redactedJson = redacted.json
		return "Failed parsing config: ${e.message}\n$redactedJson"
	}
}
