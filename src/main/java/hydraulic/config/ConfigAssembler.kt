package hydraulic.config

import com.typesafe.config.Config

/**
 * A factory for a Config derived from initial values and defaults.
 */
interface ConfigAssembler {
    /**
     * Implementations replace the default merge of initial over defaults.
     */
    fun assemble(initial: Config, defaults: Config): Config
}
