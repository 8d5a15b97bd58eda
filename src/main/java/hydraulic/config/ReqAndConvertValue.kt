package hydraulic.config

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ReqAndConvertValue<D>(private val converted: D) : ReadOnlyProperty<Any?, D> {
	override fun getValue(thisRef: Any?, property: KProperty<*>): D = converted
}
