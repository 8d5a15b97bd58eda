/*
 * Builds an instance of the given class by reflection, from its one public constructor that takes
 * a ConfigObject or a Config.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigObject
import java.lang.reflect.InvocationTargetException

internal object ConfigReadersDefaultConfigObjectReaderClosure : (ConfigObject, Class<*>) -> Any? {
    override fun invoke(configObject: ConfigObject, type: Class<*>): Any? {
        // singleOrNull yields null for both no matching constructor and more than one, so an
        // ambiguous class is treated as unsupported rather than guessed.
        val constructor = type.constructors
            .filter { it.parameterCount == 1 && (it.parameterTypes[0] == ConfigObject::class.java || it.parameterTypes[0] == Config::class.java) }
            .singleOrNull() ?: return null

        // A Config parameter gets the object wrapped through toConfig().
        val mergeable = when (constructor.parameterTypes[0]) {
            Config::class.java -> configObject.toConfig()
            else -> configObject
        }

        return try {
            constructor.newInstance(mergeable)
        } catch (e: InvocationTargetException) {
            // rethrow what the constructor itself threw
            throw e.cause ?: e
        }
    }
}
