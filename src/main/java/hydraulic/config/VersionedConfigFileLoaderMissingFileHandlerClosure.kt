/*
 * Supplies a missing-file handler that does nothing with the IO exception it receives.
 */
package hydraulic.config

import com.typesafe.config.ConfigException

/**
 * Ignores failed optional includes.
 */
internal object VersionedConfigFileLoaderMissingFileHandlerClosure : (ConfigException.IO) -> Unit {

	override fun invoke(it: ConfigException.IO) { }

}
