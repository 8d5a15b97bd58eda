/*
 * Property delegate provider that reads an optional value as T once at binding and maps it to D
 * through convert, so errors show up when the property is declared.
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

class ConfigReadersOptAndConvertClosure<T, D>(
    private val config: Config,
    private val type: Type,
    private val convert: (T) -> D
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, D?>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, D?> {
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        val value = config.read<T>(name, type)
        // A null value skips convert and stays null.
        val converted = try {
            value?.let(convert)
        } catch (e: Exception) {
            // A throwing convert is wrapped in BadValue keyed by name only, without the origin
            // that the check-based reader attaches.
            throw ConfigException.BadValue(
                name,
                e.message ?: "$name failed validation (${e.javaClass.simpleName})",
                e
            )
        }
        // Each get returns the converted result from binding.
        return ReadOnlyProperty<Any?, D?> { _, _ -> converted }
    }
}
