/*
 * Formats a message announcing the missing schema version being added.
 */
package hydraulic.config

import java.nio.file.Path

internal class AddingSchemaVersionMessage(
	private val latestVersion: Int,
	private val path: Path,
) : () -> String {
	/**
	 * Shows only the path's last element.
	 */
	override fun invoke(): String =
		"Adding missing schema version $latestVersion to ${path.fileName}"
}
