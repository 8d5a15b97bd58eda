package hydraulic.config

import org.tinylog.Supplier

class VersionedConfigFileLoaderLoadInlinedTraceElapsedDefaultClosure<T>(
	private val msg: String,
) : Supplier<T> {
	override fun get(): T? =
		msg as? T
}
