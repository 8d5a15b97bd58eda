/*
 * Wraps an already built message string as a tinylog Supplier.
 */
package hydraulic.config

import org.tinylog.Supplier

class TraceMessage(
	private val msg: String,
) : Supplier<String> {
	override fun get(): String =
		msg
}
