/*
 * Stands as a new-keys check that ignores both arguments and returns an empty map.
 */
package hydraulic.config

import com.typesafe.config.Config

internal object VersionedConfigFileLoaderCheckForNewKeysCallbackClosure : (Config, Int) -> Map<Int, Set<String>> {
	override fun invoke(config: Config, requestedVersion: Int): Map<Int, Set<String>> = emptyMap()
}
