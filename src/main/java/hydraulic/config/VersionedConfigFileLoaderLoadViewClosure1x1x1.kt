package hydraulic.config

import java.nio.file.Path

internal class VersionedConfigFileLoaderLoadViewClosure1x1x1(
	private val latestVersion: Int,
	private val path: Path,
) : () -> String {
	override fun invoke(): String =
		"Adding missing schema version $latestVersion to ${path.fileName}"
}
