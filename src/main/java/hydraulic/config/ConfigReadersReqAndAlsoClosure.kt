/*
 * Supplies a delegate that reads a required Config value once, when the property is initialized,
 * runs a caller's check on it and wraps it in RequiredValue.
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
 * Reads the required value for the property's kebab-case key and runs [check] on it before handing it out.
 */
class ConfigReadersReqAndAlsoClosure<T>(private val config: Config, private val type: Type, private val check: (T) -> Unit) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, T>> {

	@Suppress("UNCHECKED_CAST")
	override operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, T> {
		// Leading underscores are dropped first, so a property named _port is looked up under
		// port.
		val key = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
		val t = config.read<T>(key, type) ?: throw ConfigException.Missing(config.origin(), key)

		try {
			check(t)
		} catch (e: Exception) {
			// The check's message becomes the error text, placed at the value's origin; an
			// exception without a message gets a fallback that names the key and the exception
			// class.
			throw ConfigException.BadValue(config.getValue(key).origin(), key, e.message ?: "$key failed validation (${e.javaClass.simpleName})", e)
		}

		return RequiredValue(t)
	}
}
