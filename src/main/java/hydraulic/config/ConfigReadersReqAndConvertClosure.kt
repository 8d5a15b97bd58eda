/*
 * Works like the check-based reader, but the delegate holds the result of convert, so the
 * property's type D may differ from the read type T; reading and conversion happen once, when the
 * property is initialized.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Reads the required value for the property's kebab-case key and hands out the result of [convert] on it.
 */
class ConfigReadersReqAndConvertClosure<T, D>(private val config: Config,
										  private val type: Type,
										  private val convert: (T) -> D) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, D>> {

	@Suppress("UNCHECKED_CAST")
	override operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, D> {
		val key = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
		// A null from read counts as absent and raises ConfigException.Missing against the whole
		// config's origin.
		val t = config.read<T>(key, type) ?: throw ConfigException.Missing(config.origin(), key)

		val converted = try {
			convert(t)
		} catch (e: Exception) {
			// Exceptions from convert are reported as BadValue at the value's origin, so a failed
			// conversion reads like a failed validation.
			throw ConfigException.BadValue(config.getValue(key).origin(), key, e.message ?: "$key failed validation (${e.javaClass.simpleName})", e)
		}

		return RequiredValue(converted)
	}
}
