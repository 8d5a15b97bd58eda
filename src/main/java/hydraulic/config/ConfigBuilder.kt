package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOriginFactory

class ConfigBuilder(private val base: Config) {
    private var extras: Config = ConfigFactory.empty()

    var partial: Config = ConfigUtilities.getPartiallyResolved(base.withFallback(extras))
        private set

    fun put(key: String, value: Any) {
        extras = ConfigUtilities.withValue(extras, key, value)

        val fallback = base.withFallback(extras)
        partial = ConfigUtilities.getPartiallyResolved(fallback)
    }

    fun derive(src: String, dest: String, block: (String) -> String?) {
        if (partial.hasPath(src) && !partial.hasPath(dest)) {
            val computed = block(partial.getString(src)) ?: return
            put(dest, computed)
        }
    }

    /**
     * Returns only the values that were added, with their origin set to [originDescription].
     */
    fun build(originDescription: String? = null): Config =
        ConfigUtilities.withOrigin(extras, ConfigOriginFactory.newSimple(originDescription))
}
