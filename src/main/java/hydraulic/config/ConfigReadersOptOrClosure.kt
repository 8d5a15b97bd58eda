/*
 * Property delegate provider for an optional value with a default, read either once at binding or
 * on each get, as preread selects.
 */
package hydraulic.config

import com.typesafe.config.Config
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ConfigReadersOptOrClosure<T>(
    private val preread: Boolean,
    private val config: Config,
    private val default: T,
    private val type: Type
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, T>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, T> {
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // The default only replaces a null read. In the non-preread branch both the read and the
        // fallback run on every get, so a failure surfaces at that access rather than at binding.
        return if (preread) {
            val value = config.read<T>(name, type) ?: default
            ReadOnlyProperty<Any?, T> { _, _ -> value }
        }
        else ReadOnlyProperty<Any?, T> { _, _ -> config.read<T>(name, type) ?: default }
    }
}
