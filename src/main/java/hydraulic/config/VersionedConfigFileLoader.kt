/*
 * Loads a HOCON configuration from a main file plus optional defaults files, picks a converter by
 * schema version, and returns the typed view together with a cleaned Config and a redacted Config.
 * load checks the main path first. parseAndMergeSources then parses every readable file and layers
 * the environment (under env) and extraKeys above them. getConverterIndex reads the schema version
 * from the merged result to choose a converter, which builds the view. The raw config is then
 * resolved against the view, checked for keys newer than its schema version, and passed through
 * dropAndRedact.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigOriginFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory
import com.typesafe.config.ConfigValueType

import dev.hydraulic.progress.api.ProgressReport

import hydraulic.kotlin.utils.text.braceExpand
import hydraulic.utils.error.UserError

import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

import kotlin.io.path.absolutePathString
import kotlin.io.path.bufferedWriter
import kotlin.io.path.isReadable
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText

import org.tinylog.Logger
import org.tinylog.kotlin.Logger as KotlinLogger

/**
 * Settings are plain mutable properties that each load call reads, so set them before calling
 * load.
 */
class VersionedConfigFileLoader<C : BaseConfigView> {
  /**
   * When true, parseOptions builds its includer in DISABLED mode instead of PROCESS.
   */
  var untrusted: Boolean = false
  var missingFileHandler: (ConfigException.IO) -> Unit = VersionedConfigFileLoaderMissingFileHandlerClosure
  /**
   * Merged above every file, so a value here overrides the same path in the main or defaults
   * files.
   */
  val extraKeys: MutableMap<String, Any> = mutableMapOf()
  /**
   * Optional; when set, the includer reports progress to it.
   */
  var tracker: ProgressReport.Tracker? = null

  /**
   * Add the current schema version (the schema version of the highest converter) to the config file if it's missing.
   */
  var addMissingSchemaVersion: Boolean = false

  /**
   * Read from the merged config by getConverterIndex and, with addMissingSchemaVersion, appended
   * to the main file.
   */
  var schemaVersionKey: String = "schema-version"

  /**
   * Keys that are removed from the returned configs.
   */
  val unimportantKeys = mutableSetOf("env", "temp")

  /**
   * Keys that should be redacted from the redacted config.
   */
  val keysToRedact = mutableSetOf<String>()

  /**
   * A callback that is given the resolved config and its schema version. It returns, per schema version,
   * the keys that were introduced in that version.
   */
  var checkForNewKeysCallback: (Config, Int) -> Map<Int, Set<String>> = VersionedConfigFileLoaderCheckForNewKeysCallbackClosure

  /**
   * component1 to component3 let callers destructure the result as view, config and
   * redactedConfig.
   */
  class Result<C>(val view: C, val config: Config, val redactedConfig: Config) {
    operator fun component1(): C = view
    operator fun component2(): Config = config
    operator fun component3(): Config = redactedConfig
  }

  /**
   * With a one-element list, a file with no schema version or with version 1 uses this converter,
   * and any higher version throws ConfigFromTheFuture.
   */
  fun load(converter: (Config, ConfigOrigin) -> C, path: Path, vararg defaultsPaths: Path): Result<C> {
    return load(listOf(converter), path, *defaultsPaths)
  }

  /**
   * If loading multiple files, they are merged in the order given (i.e., the earlier files take precedence).
   */
  @Throws(ConfigFromTheFuture::class, UnsupportedSchemaVersion::class, NoSuchFileException::class)
  fun load(converters: List<((Config, ConfigOrigin) -> C)?>, path: Path, vararg defaultsPaths: Path): Result<C> {
    // The last converter must exist because a file without a schema version falls back to it;
    // earlier entries may be null to mark versions that are no longer supported.
    require(converters.isNotEmpty())
    requireNotNull(converters.last())
    // Only the main path must be readable here; defaults paths that are unreadable or not regular
    // files are filtered out later without error.
    if (!Files.isReadable(path)) throw FileNotFoundException(path.toString())

    val loadMessage = "Loading configuration from $path"
    val loadStart = System.nanoTime()
    // Each phase (whole load, parsing, conversion) logs its elapsed milliseconds at trace level on
    // success and also before rethrowing a failure; a negative elapsed value is not logged.
    val result = try {
      val paths = listOf(path) + defaultsPaths
      BaseConfigView.rethrowErrors(path.fileName.toString()) {
        val parseMessage = "Parsing HOCON"
        val parseStart = System.nanoTime()
        val merged = try {
          parseAndMergeSources(paths, extraKeys, untrusted, tracker, missingFileHandler)
        } catch (e: Throwable) {
          val parseElapsed = (System.nanoTime() - parseStart) / 1000000
          if (parseElapsed >= 0) {
            Logger.trace(TraceMessage("$parseMessage [finished, took $parseElapsed msec]"))
          }
          throw e
        }
        val parseElapsed = (System.nanoTime() - parseStart) / 1000000
        if (parseElapsed >= 0) {
          Logger.trace(TraceMessage("$parseMessage [finished, took $parseElapsed msec]"))
        }
        val (config, origin) = merged
        // The version is read from the merged config, so a schema-version that comes from a
        // defaults file or extraKeys also counts.
        val (hasSchemaVersion, versionIndex) = getConverterIndex(path, config, converters)

        // Example: with three converters and no schema-version key, the index is 2 and the number
        // is 3; with schema-version = 2, the index is 1.
        val versionNumber = versionIndex + 1

        val outerConfig = try {
          // The key is appended only to the file on disk; the config already parsed in memory
          // stays without it. The appended number is converters.size, the version of the newest
          // converter.
          if (!hasSchemaVersion && addMissingSchemaVersion) {
            val supportedConfigVersion = converters.size
            KotlinLogger.debug(AddingSchemaVersionMessage(supportedConfigVersion, path))

            path.bufferedWriter(options = arrayOf(StandardOpenOption.APPEND)).use {
              it.appendLine()
              it.appendLine("$schemaVersionKey = $supportedConfigVersion")
            }
          }

          val conversionMessage = "Config validation and type conversion"
          val conversionStart = System.nanoTime()
          // A null converter at the chosen index raises UnsupportedSchemaVersion, which the
          // generic handler below logs before rethrowing.
          val view = try {
            (converters[versionIndex]
              ?: throw UnsupportedSchemaVersion(path, versionNumber)
              ).invoke(config, origin)
          } catch (e: Throwable) {
            val conversionElapsed = (System.nanoTime() - conversionStart) / 1000000
            if (conversionElapsed >= 0) {
              Logger.trace(TraceMessage("$conversionMessage [finished, took $conversionElapsed msec]"))
            }
            throw e
          }
          val conversionElapsed = (System.nanoTime() - conversionStart) / 1000000
          if (conversionElapsed >= 0) {
            Logger.trace(TraceMessage("$conversionMessage [finished, took $conversionElapsed msec]"))
          }
          view
        } catch (e: ConfigException.UnresolvedSubstitution) {
          // Takes the substitution path out of the library's message; a message ending in
          // ${env.HOME} gives env.HOME, which is rethrown as a hint naming HOME. Other
          // substitutions are rethrown unchanged.
          val substitution = e.message
            ?.substringAfter("Could not resolve substitution to a value: \${")
            ?.substringBefore("}")
          if (substitution != null && substitution.startsWith("env.")) {
            val variableName: String = substitution.removePrefix("env.")
            throw ConfigException.UnresolvedSubstitution(
              e.origin(),
              "The config expects the environment variable '$variableName' which is not set. If you are running from the command line, you can set it using 'export $variableName=<value>'.",
            )
          } else {
            throw e
          }
        } catch (e: Exception) {
          // Building the failure message can itself throw, so a fallback message without the
          // config is logged in that case.
          try {
            KotlinLogger.error(ParseFailureMessage(this@VersionedConfigFileLoader, config, e))
          } catch (e2: Exception) {
            KotlinLogger.error(UnrenderableParseFailureMessage(e))
          }

          throw e
        }

        // Substitutions left in the raw merged config are resolved against the view's resolved
        // config, and the new-keys check inspects the result.
        val configResolved = config.resolveWith(outerConfig.resolved)
        val newKeys = checkForNewKeysCallback(configResolved, versionNumber)
        checkForKeysFromFutureSchemaVersions(versionNumber, newKeys, configResolved)

        KotlinLogger.trace(DroppedAndRedactedKeysMessage(this@VersionedConfigFileLoader))
        // configWithDropped keeps default-valued keys; only the redacted copy has them trimmed.
        // Both are resolved before they are returned.
        val (configWithDropped, configRedacted) = dropAndRedact(outerConfig.outerConfig)
        Result(outerConfig, configWithDropped.resolve(), configRedacted.resolve())
      }
    } catch (e: Throwable) {
      val loadElapsed = (System.nanoTime() - loadStart) / 1000000
      if (loadElapsed >= 0) {
        Logger.trace(TraceMessage("$loadMessage [finished, took $loadElapsed msec]"))
      }
      throw e
    }
    val loadElapsed = (System.nanoTime() - loadStart) / 1000000
    if (loadElapsed >= 0) {
      Logger.trace(TraceMessage("$loadMessage [finished, took $loadElapsed msec]"))
    }
    return result
  }

  /**
   * Returns the config without unimportantKeys, plus a copy that also loses values whose origin
   * description starts with Defaults, has empty default objects and default nulls trimmed, and has
   * each present keysToRedact path set to <redacted>.
   */
  internal fun dropAndRedact(config: Config): Pair<Config, Config> {
    // entrySet lists only leaf paths with non-null values, so default objects and nulls are
    // handled afterwards by trimDefaultObjects.
    val keysWithDefaultValues = config.entrySet()
      .filter { it.value.comesFromDefaults() }
      .map { it.key }
    val configWithDropped = unimportantKeys.fold(config) { acc, s -> acc.withoutPath(s) }
    val trimmedConfig = keysWithDefaultValues.fold(configWithDropped) { a, s -> a.withoutPath(s) }
      .root().trimDefaultObjects().toConfig()

    val redacted = keysToRedact.fold(trimmedConfig) { acc, s ->
      if (acc.hasPath(s))
        acc.withValue(s, ConfigValueFactory.fromAnyRef("<redacted>"))
      else
        acc
    }

    return configWithDropped to redacted
  }

  /**
   * Returns whether the key exists, together with the converter index. An integer, or a string
   * holding one, of at least 1 is accepted; any other value throws InvalidSchemaVersion.
   */
  private fun getConverterIndex(file: Path, config: Config, converters: List<((Config, ConfigOrigin) -> C)?>): Pair<Boolean, Int> {
    val hasPath = config.hasPath(schemaVersionKey)
    val converterIndex = if (hasPath) {
      val fromConfig = config.getValue(schemaVersionKey)
      val versionNumber = when (fromConfig.valueType()) {
        ConfigValueType.STRING -> runCatching { config.getString(schemaVersionKey).toInt() }
          .getOrElse { throw InvalidSchemaVersion(file, fromConfig) }
        ConfigValueType.NUMBER -> config.getInt(schemaVersionKey)
        else -> throw InvalidSchemaVersion(file, fromConfig)
      }.let { if (it < 1) throw InvalidSchemaVersion(file, fromConfig) else it }

      val versionIndex = versionNumber - 1

      // Example: three converters and version 4 give index 3, which exceeds lastIndex 2, so
      // ConfigFromTheFuture(file, 3, 4) is thrown.
      if (converters.lastIndex < versionIndex) {
        throw ConfigFromTheFuture(file, converters.size, versionNumber)
      } else {
        versionIndex
      }
    } else {
      converters.lastIndex
    }

    return hasPath to converterIndex
  }

  private data class ParsedAndMerged(val config: Config, val origin: ConfigOrigin)

  private fun parseAndMergeSources(
    paths: List<Path>,
    extraKeys: Map<String, Any?>,
    untrustedBuildFile: Boolean,
    tracker: ProgressReport.Tracker?,
    missingFileHandler: (ConfigException.IO) -> Unit,
  ): ParsedAndMerged {
    val parseOptions = parseOptions(untrustedBuildFile, tracker, missingFileHandler)
    /**
     * At least one path must be a readable regular file.
     */
    val filteredPaths = paths.filter { it.isRegularFile() && it.isReadable() }
    require(filteredPaths.isNotEmpty()) { "None of the provided files are readable." }

    /**
     * Sources are listed in precedence order for the withFallback reduce below: environment
     * variables under env, then extraKeys, then each file in the given order. Earlier entries win
     * where paths conflict.
     */
    val maybeConfigs = mutableListOf(
      ConfigFactory.systemEnvironment().atKey("env"),
      extraKeys.mapValues { (_, value) ->
        when {
          // Example: the string [a, b] becomes the list a, b after trimming, and the string null
          // becomes a null value. Other values pass through unchanged.
          value == "null" -> null
          value is String && value.startsWith('[') && value.endsWith(']') -> {
            value.removeSurrounding("[", "]")
              .split(',')
              .map(String::trim)
          }
          else -> value
        }
      }.let { ConfigFactory.parseMap(it, "<extra keys>") },
    )

    var firstInclude: ConfigOrigin? = null
    /**
     * Bytes that are not valid UTF-8 decode to the replacement character U+FFFD, and a file
     * containing it is rejected as a UserError before parsing.
     */
    filteredPaths.forEach { p ->
      if (p.readText().contains("\uFFFD")) throw UserError("File ${p.absolutePathString()} is not encoded as UTF-8.") // replacement character

      val (config, origin) = pathToConfig(p, parseOptions)

      maybeConfigs += config
      // The origin kept is the first parsed file's, which is the main path whenever that path is a
      // readable regular file.
      firstInclude = firstInclude ?: origin
    }

    /**
     * firstInclude cannot be null here because filteredPaths was required to be non-empty.
     */
    return ParsedAndMerged(
      maybeConfigs.reduce { acc, next -> acc.withFallback(next) },
      firstInclude!!,
    )
  }

  private fun pathToConfig(p: Path, parseOptions: ConfigParseOptions): Pair<Config, ConfigOrigin> {
    // Paths on a jimfs in-memory file system cannot be turned into java.io.File, so their text is
    // parsed directly and the origin is built from the path's URL.
    return if (p.toUri().scheme == "jimfs") {
      Pair(ConfigFactory.parseString(p.readText(), parseOptions), ConfigOriginFactory.newURL(p.toUri().toURL()))
    } else {
      val config = ConfigFactory.parseFile(p.toAbsolutePath().toFile(), parseOptions)

      Pair(config, config.origin())
    }
  }

  private fun parseOptions(
    untrustedBuildFile: Boolean,
    tracker: ProgressReport.Tracker?,
    missingFileHandler: (ConfigException.IO) -> Unit,
  ): ConfigParseOptions {
    val configParseOptions = ConfigParseOptions.defaults().setAllowMissing(false)
    // The includer mode depends only on untrustedBuildFile, and the includer also receives
    // missingFileHandler and the optional tracker.
    val includer = ExecIncluder(if (untrustedBuildFile) ExecIncluder.Mode.DISABLED else ExecIncluder.Mode.PROCESS)
      .handleMissingFiles(missingFileHandler)
      .also {
        if (tracker != null) {
          it.trackProgressWith(tracker)
        }
      }
    return configParseOptions.setIncluder(includer)
  }

  /**
   * @param schemaVersionsToNewKeys - output of checkForNewKeysCallback indicating which keys are new in which schema versions
   */
  private fun checkForKeysFromFutureSchemaVersions(
    schemaVersion: Int,
    schemaVersionsToNewKeys: Map<Int, Set<String>>,
    initialConfigResolved: Config,
  ) {
    // Sub all the keys back into the form of "a.b.c" instead of "a.{b.c,d}" in order to check if each brace-expanded
    // variant exists in the config.
    val newKeysToSchemaVersion = schemaVersionsToNewKeys
      .flatMap { (schemaVersion, keyStrings) -> keyStrings.flatMap(::braceExpand).map { it to schemaVersion } }

    // UsingKeyFromFutureSchemaException escapes; any other failure during the check is logged as a
    // warning and loading continues.
    try {
      for ((keyString, newestSchemaVersionWithKey) in newKeysToSchemaVersion) {
        // Example: schema version 2 with new keys {3: a.{b,c}} expands to a.b and a.c, both tagged
        // 3; if a.b is set, loading fails.
        if (initialConfigResolved.hasPath(keyString) && newestSchemaVersionWithKey > schemaVersion) {
          throw UsingKeyFromFutureSchemaException(keyString, newestSchemaVersionWithKey)
        }
      }
    } catch (e: UsingKeyFromFutureSchemaException) {
      throw e
    } catch (e: Exception) {
      KotlinLogger.warn(e, "Failed to check for high enough schema version.")
    }
  }

  private fun ConfigValue.comesFromDefaults(): Boolean {
    return origin().description().startsWith("Defaults")
  }

  /**
   * Folds over the original entries to rebuild the object. A nested object is trimmed recursively
   * and dropped only when it is empty after trimming and itself comes from defaults; default nulls
   * are dropped and other values are kept.
   */
  private fun ConfigObject.trimDefaultObjects(): ConfigObject {
    return this.entries.fold(this) { acc, (key, value) ->
      when (value.valueType()) {
        ConfigValueType.OBJECT -> {
          val trimmedSubObject = (value as ConfigObject).trimDefaultObjects()
          if (trimmedSubObject.isEmpty() && trimmedSubObject.comesFromDefaults()) {
            acc.withoutKey(key)
          } else {
            acc.withValue(key, trimmedSubObject)
          }
        }

        ConfigValueType.NULL -> {
          if (value.comesFromDefaults()) acc.withoutKey(key) else acc
        }
        else -> acc
      }
    }
  }

  companion object {
    /**
     * Uses a fresh loader with default settings, so these shortcuts cannot set extraKeys,
     * redaction or untrusted mode.
     */
    fun <C : BaseConfigView> load(
      converters: List<((Config, ConfigOrigin) -> C)?>,
      path: Path,
      vararg morePaths: Path,
    ): Result<C> {
      val loader = VersionedConfigFileLoader<C>()
      return loader.load(converters, path, *morePaths)
    }

    fun <C : BaseConfigView> load(converter: (Config, ConfigOrigin) -> C, path: Path, vararg morePaths: Path): Result<C> {
      return load(listOf(converter), path, *morePaths)
    }
  }

  /**
   * Every schema error carries the path of the main file.
   */
  sealed class SchemaException(message: String, val config: Path) : Exception(message)
  /**
   * Thrown when the file's version maps to a null converter slot.
   */
  class UnsupportedSchemaVersion(config: Path, val version: Int) : SchemaException("${config.fileName} has a schema version of $version which is too old for this app; support for that version has been removed.", config)

  class ConfigFromTheFuture(config: Path, val maxKnownSchemaVersion: Int, val version: Int) : SchemaException("${config.fileName} has a schema version of $version which is too new for this app to recognize (we know up to version $maxKnownSchemaVersion).", config)
  class InvalidSchemaVersion(config: Path, val version: ConfigValue) : SchemaException("${config.fileName} has an invalid schema version (must be >= 1, was $version)", config)

}
