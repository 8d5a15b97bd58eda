/*
 * Kotlin extensions over Typesafe Config that render a config as formatted or one-line JSON, as
 * HOCON or as sorted key = value lines. Others write a value's origin comments as # lines, set a
 * value from a plain object, and stamp one origin onto every value in a tree.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigRenderOptions
import com.typesafe.config.ConfigResolveOptions
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory
import hydraulic.kotlin.utils.text.joinToLines

val Config.json: String
	get() = root().render(ConfigRenderOptions.concise().setFormatted(true))

val Config.jsonOneLine: String
    get() = root().render(ConfigRenderOptions.concise())

/**
 * Resolves this Config but does allow unresolved substitutions.
 */
val Config.partiallyResolved: Config
	get() = this.resolve(ConfigResolveOptions.defaults().setAllowUnresolved(true))

val Config.hocon: String
	get() = root().render(ConfigRenderOptions.defaults().setOriginComments(false).setJson(false))

/**
 * One line per key-value in format '$key = <render concise>'
 */
fun Config.renderToFlatProperties(): String {
	// Sorting the rendered lines makes the output order independent of entrySet order.
	return entrySet().map { "${it.key} = ${it.value.render(ConfigRenderOptions.concise())}" }.sorted().joinToLines()
}

fun ConfigValue.commentsTo(sb: StringBuilder) {
	for (comment in origin().comments()) {
		sb.append("#")

		// A blank comment yields a bare # line; otherwise a comment such as '  note ' becomes '#
		// note'.
		if (comment.isNotBlank()) {
			sb.append(" ")
			sb.append(comment.trim())
		}

		sb.append('\n')
	}
}

/**
 * Affords conversion of any value supported by ConfigValueFactory.fromAnyRef.
 */
fun Config.withValue(path: String, value: Any): Config {
	return withValue(path, ConfigValueFactory.fromAnyRef(value))
}

fun Config.withOrigin(origin: ConfigOrigin): Config {
	// The cast holds because an object root goes through the ConfigObject branch, which builds its
	// result with fromMap.
	return (root().withOriginRecursive(origin) as ConfigObject).toConfig()
}

/**
 * Rebuilds lists and objects so every nested value carries [origin].
 */
fun ConfigValue.withOriginRecursive(origin: ConfigOrigin): ConfigValue {
	// Children get the origin before each container is rebuilt and stamped, so the origin reaches
	// every depth.
	return when (this) {
		is ConfigList -> ConfigValueFactory.fromIterable(this.map { it.withOriginRecursive(origin) }).withOrigin(origin)
		is ConfigObject -> ConfigValueFactory.fromMap(this.mapValues { it.value.withOriginRecursive(origin) }).withOrigin(origin)
		else -> this.withOrigin(origin)
	}
}
