package hydraulic.config

import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigIncludeContext
import com.typesafe.config.ConfigIncluder
import com.typesafe.config.ConfigObject

/**
 * Warns when an expected included file is missing instead of silently
 * continuing.  *This only triggers for includes with the `optional` specifier,
 * because those are the only ones that can silently fail.*
 *
 * All includes are delegated to [fallback], which must not be `null` when
 * [include] is called.
 *
 * **Side effects:** [missingFileHandler], [fallback].
 */
class WarnIncluder(
	private val missingFileHandler: (ConfigException.IO) -> Unit,
	private val fallback: ConfigIncluder? = null,
) : ConfigIncluder {

	/**
	 * Returns this instance if [fallback] is unchanged, otherwise a new [WarnIncluder]
	 * with `fallback.withFallback(nextFallback)` as its [fallback] property.
	 */
	override fun withFallback(fallback: ConfigIncluder?): ConfigIncluder =
		if (this.fallback == fallback)
			/**
			 * Equal fallback means nothing would change, so no new instance is built.
			 */
			this
		else
			WarnIncluder(missingFileHandler, this.fallback?.withFallback(fallback) ?: fallback)

	/**
	 * If missing files are allowed, the include is first tried with missing files
	 * disallowed; if that throws [ConfigException.IO], [missingFileHandler] is called
	 * and the include is retried with the original [context].
	 *
	 * **Side effects:** see class.
	 */
	override fun include(context: ConfigIncludeContext, what: String): ConfigObject = when {
		// Required includes pass straight through, so a missing file fails as usual.
		!context.parseOptions().allowMissing -> fallback!!.include(context, what)
		else -> try {
			// Disallowing missing files makes an absent optional file throw instead of quietly
			// returning.
			fallback!!.include(
				context.setParseOptions(context.parseOptions().setAllowMissing(false)),
				what
			)
		} catch (io: ConfigException.IO) {
			// Any ConfigException.IO lands here, not only a missing file. The handler runs before
			// the retry, which uses the original optional options.
			missingFileHandler(io)
			fallback!!.include(context, what)
		}
	}

}
