package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigParseOptions
import hydraulic.utils.error.UserError
import java.io.FileNotFoundException
import org.tinylog.kotlin.Logger

/**
 * Base class for provide view onto a fragment of the provided [Config].
 *
 * Each subclass must have an associated '.conf' file provided in the classpath *beside* the kotlin source
 * file that contains the subclass definition.
 *
 * This configuration file is used as defaults for items defined in the subclass,
 * and the [initialConfig].
 */
abstract class BaseConfigView(
    initialConfig: Config,
    private val subPath: String? = null,
    protected val initialOrigin: ConfigOrigin = initialConfig.origin(),
    private val assembler: ConfigAssembler? = null
) {
    /**
     * The full resolved config.
     */
    val resolved: Config = assembler.assemble(initialConfig, load("defaults"))

    /** The section of the config as described by the input [subPath]. */
    val config: Config = subPath?.let { resolved.getConfig(it) } ?: resolved

    /**
     * The full resolved config.
     */
    val outerConfig: Config = resolved

    /**
     * Load the static default .conf file from the classpath.
     *
     * Note that each subclass of [BaseConfigView] must have a corresponding
     * .conf file in the same package into which the class is defined.
     */
    private fun load(baseName: String): Config {
        // For example, a subclass FooConfig with baseName "defaults" reads FooConfig.defaults.conf
        // from its own package.
        val name = "${this::class.java.simpleName}.$baseName.conf"
        val message = "Loading HOCON from $name"
        val start = System.nanoTime()
        try {
            return ConfigFactory.parseResources(
                this::class.java, name,
                ConfigParseOptions.defaults()
                    .setOriginDescription("Defaults")
            )
        } finally {
            // Runs in finally so parse failures are timed too. Integer division truncates, so
            // 2_500_000 ns logs as 2 msec.
            val elapsed = (System.nanoTime() - start) / 1_000_000
            Logger.trace { "$message [finished, took $elapsed msec]" }
        }
    }

    /**
     * Renders the whole resolved config, not only the subPath section.
     */
    override fun toString() = outerConfig.json

    companion object {
        /**
         * Runs function and reports config problems as UserError messages naming fileName. Other
         * exceptions, ConfigException.NotResolved and a FileNotFoundException behind an IO error
         * pass through unchanged.
         */
        fun <T> rethrowErrors(fileName: String, function: () -> T) =
            try {
                function()
            } catch (exception: UserError) {
                // Prefix the file name but keep the original cause, so the message reads
                // "<fileName>: <original message>".
                throw UserError(message = "$fileName: ${exception.message}", cause = exception.cause)
            } catch (exception: ConfigException) {
                Logger.debug(exception, "Config exception whilst parsing")
                // Extract the root cause, and a message without the redundant origin prefix
                val originDescription = exception.origin()?.description()
                var rootThrowable: Throwable = exception
                // Descend only while the cause is another ConfigException, so a non-config cause
                // such as a UserError stays reachable from rootThrowable.
                while (rootThrowable.cause is ConfigException) {
                    rootThrowable = rootThrowable.cause!!
                }
                // The library starts each message with its origin description and ": ". Stripping
                // it keeps the location from being repeated to the user.
                val message = exception.message!!
                    .removePrefix(originDescription + ": ")
                val repackagedException = Exception(message, exception)
                when (rootThrowable) {
                    is ConfigException.NotResolved ->
                        throw rootThrowable

                    is ConfigException.Missing ->
                        throw UserError("$fileName is incomplete. $message")

                    is ConfigException.BadValue ->
                        when (rootThrowable.cause) {
                            is UserError ->
                                throw rootThrowable.cause!!

                            else ->
                                throw UserError(message)
                        }

                    is ConfigException.WrongType ->
                        if (exception.message!!.contains("has type list of LIST rather than list of STRING"))
                            // Matches the library's wording for a list nested inside a string
                            // list, which `key += [value]` produces. Any other wording gets the
                            // generic type error.
                            throw UserError("String list incorrectly contains another list: make sure to write `key += value` not `key += [value]`.",
                                repackagedException)
                        else
                            throw UserError("There is a type error in $fileName.", cause = exception)

                    is ConfigException.IO -> {
                        // FileNotFoundException is rethrown bare so callers can tell a missing
                        // file apart from other read failures.
                        val cause = rootThrowable.cause!!
                        when (cause) {
                            is FileNotFoundException ->
                                throw cause

                            else ->
                                throw UserError("Could not load a config file. ${cause.message}")
                        }
                    }

                    else ->
                        throw UserError("There was a problem parsing $fileName.", exception)
                }
            }
    }
}
