/*
 * Lets a null assembler fall back to merging defaults under initial, then resolving.
 */
@file:JvmName("ConfigAssemblerKt")

package hydraulic.config

import com.typesafe.config.Config

fun ConfigAssembler?.assemble(initial: Config, defaults: Config): Config =
    this?.assemble(initial, defaults) ?: initial.withFallback(defaults).resolve()
