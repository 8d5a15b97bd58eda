package hydraulic.config

import com.typesafe.config.Config
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ConfigReadersOptClosure<T>(
    private val preread: Boolean,
    private val thisOpt: Config
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, T?>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, T?> {
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        return if (preread) {
            val value = thisOpt.read<T>(name, object : TypeHolder<T>() {}.type)
            ReadOnlyProperty<Any?, T?> { _, _ -> value }
        }
        else ReadOnlyProperty<Any?, T?> { _, _ -> thisOpt.read<T>(name, object : TypeHolder<T>() {}.type) }
    }
}
