/*
 * Accumulates added values over a base Config and keeps a partially resolved merged view current,
 * so later derivations can read earlier puts.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOriginFactory

class ConfigBuilder(private val base: Config) {
    private var extras: Config = ConfigFactory.empty()

    var partial: Config = base.withFallback(extras).partiallyResolved
        private set

    fun put(key: String, value: Any) {
        extras = extras.withValue(key, value)

        // Base takes precedence over extras, so a put for a key that base already holds does not
        // show in partial.
        val fallback = base.withFallback(extras)
        partial = fallback.partiallyResolved
    }

    fun derive(src: String, dest: String, block: (String) -> String?) {
        if (partial.hasPath(src) && !partial.hasPath(dest)) {
            // Runs only when src exists and dest does not; a null result adds nothing.
            val computed = block(partial.getString(src)) ?: return
            put(dest, computed)
        }
    }

    /**
     * Returns only the values that were added, with their origin set to [originDescription].
     */
    fun build(originDescription: String? = null): Config =
        extras.withOrigin(ConfigOriginFactory.newSimple(originDescription))
}
