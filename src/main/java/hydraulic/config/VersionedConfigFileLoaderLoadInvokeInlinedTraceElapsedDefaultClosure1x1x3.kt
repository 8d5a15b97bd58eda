package hydraulic.config

import org.tinylog.Supplier

class VersionedConfigFileLoaderLoadInvokeInlinedTraceElapsedDefaultClosure1x1x3<T>(
	private val msg: String,
) : Supplier<T> {
	override fun get(): T? =
		msg as? T
}
