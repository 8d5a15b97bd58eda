/*
 * Property delegate that returns a fixed value passed in at construction.
 */
package hydraulic.config

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class RequiredValue<T>(private val value: T) : ReadOnlyProperty<Any?, T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value
}
