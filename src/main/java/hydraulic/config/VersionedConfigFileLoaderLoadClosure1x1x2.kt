package hydraulic.config

internal class VersionedConfigFileLoaderLoadClosure1x1x2(
	private val loader: VersionedConfigFileLoader<*>,
) : () -> String {
	override fun invoke(): String =
		"Keys to drop: ${loader.unimportantKeys}\nKeys to redact: ${loader.keysToRedact}"
}
