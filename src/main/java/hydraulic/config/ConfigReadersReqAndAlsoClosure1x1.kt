package hydraulic.config

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ConfigReadersReqAndAlsoClosure1x1<T>(private val value: T) : ReadOnlyProperty<Any?, T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value
}
