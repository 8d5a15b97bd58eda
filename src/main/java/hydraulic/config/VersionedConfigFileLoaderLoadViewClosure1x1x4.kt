package hydraulic.config

import com.typesafe.config.Config

internal class VersionedConfigFileLoaderLoadViewClosure1x1x4(
	private val loader: VersionedConfigFileLoader,
	private val config: Config,
	private val e: Exception,
) : () -> String {
	override fun invoke(): String {
		val (_, redacted) = loader.dropAndRedact(ConfigUtilities.getPartiallyResolved(config))
		val redactedJson = ConfigUtilities.getJson(redacted)
		return "Failed parsing config: ${e.message}\n$redactedJson"
	}
}
