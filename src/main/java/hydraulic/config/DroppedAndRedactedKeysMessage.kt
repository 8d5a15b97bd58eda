/*
 * Formats the loader's drop and redact key sets into one two-line message.
 */
package hydraulic.config

internal class DroppedAndRedactedKeysMessage(
	private val loader: VersionedConfigFileLoader<*>,
) : () -> String {
	override fun invoke(): String =
		"Keys to drop: ${loader.unimportantKeys}\nKeys to redact: ${loader.keysToRedact}"
}
