package hydraulic.config

internal class VersionedConfigFileLoaderLoadViewClosure1x1x5(
	private val e: Exception
) : () -> String {
	override fun invoke(): String =
		"Failed parsing config and could not render to partially resolved JSON: ${e.message}"
}
