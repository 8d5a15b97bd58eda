/*
 * Property delegate provider for an optional config value that is read and validated once, when
 * the property is bound, not on each access.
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

class ConfigReadersOptAndAlsoClosure<T>(
    private val config: Config,
    private val type: Type,
    private val check: (T) -> Unit
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, T?>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, T?> {
        // The lookup key is the property name with leading underscores trimmed, then put into
        // KEBAB_CASE style.
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        val value = config.read<T>(name, type)
        try {
            // A null value is never passed to check.
            value?.let { check(it) }
        } catch (e: Exception) {
            // Any exception from check becomes BadValue tied to the value's origin in the config;
            // when the exception has no message, one is built from the name and exception class.
            throw ConfigException.BadValue(
                config.getValue(name).origin(),
                name,
                e.message ?: "$name failed validation (${e.javaClass.simpleName})",
                e
            )
        }
        // Every get returns the value captured at binding.
        return ReadOnlyProperty<Any?, T?> { _, _ -> value }
    }
}
