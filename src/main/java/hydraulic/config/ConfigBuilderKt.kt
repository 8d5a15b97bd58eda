@file:JvmName("ConfigBuilderKt")

package hydraulic.config

import com.typesafe.config.Config

/**
 * Runs [block] against a builder over [base] and returns only the values it added. Does not mutate [base].
 */
fun buildConfig(base: Config, originDescription: String? = null, block: ConfigBuilder.() -> Unit): Config =
    ConfigBuilder(base).apply(block).build(originDescription)
