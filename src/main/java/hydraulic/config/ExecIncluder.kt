/*
 * Resolves config includes whose text starts with "#!" by running the rest as a command in the
 * including file's directory and turning its output into config. Any other include goes to the
 * fallback includer. Mode picks whether commands run, throw Disabled, or yield an empty object.
 * "#!=key" assigns the output to key, while a plain "#!" parses the output as config text with
 * this same includer. Progress reports bracket each run, and a SubprocessFailed is rethrown as a
 * UserError.
 */
package hydraulic.config

import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigIncludeContext
import com.typesafe.config.ConfigIncluder
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigValueFactory

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.api.ProgressReport.Trackable
import dev.hydraulic.progress.api.ProgressReport.Tracker
import dev.hydraulic.progress.utils.IgnoreProgress

import hydraulic.kotlin.utils.text.splitQuoted
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import org.tinylog.Logger

/**
 * A key ending in this suffix takes the output as a list, and the suffix is removed before the key
 * is set.
 */
private const val ASSIGN_TO_LIST_SUFFIX = "[]"

/**
 * Processes `#!` inclusions to run commands and capture their outputs as configs.
 * Can be disabled or configured to warn on the inclusion of missing files.
 *
 * If you just want warnings on missing files, add a single fallback warn-only includer.
 */
class ExecIncluder private constructor(
    var mode: Mode,
    private val fallback: ConfigIncluder? = null,
    private var progressTracker: Tracker = IgnoreProgress
) : ConfigIncluder, Trackable {
    /**
     * A non-"#!" include reaches fallback!!, so such includes only work once withFallback or
     * handleMissingFiles has supplied a fallback.
     */
    constructor(mode: Mode = Mode.PROCESS) : this(mode, fallback = null)

    class Disabled(val command: String) : Exception(
        "Includes that execute external programs are disabled.\n$command"
    )

    enum class Mode {
        PROCESS, DISABLED, IGNORE
    }

    override fun trackProgressWith(tracker: Tracker): ExecIncluder {
        this.progressTracker = tracker
        return this
    }

    fun handleMissingFiles(handler: (ConfigException.IO) -> Unit): ExecIncluder {
        return withFallback(WarnIncluder(handler)) as ExecIncluder
    }

    /**
     * Returns a new includer rather than changing this one; the new fallback is appended behind
     * any existing chain, giving the order this, old fallback, new fallback.
     */
    override fun withFallback(fallback: ConfigIncluder): ConfigIncluder {
        return if (this.fallback == fallback) this else {
            ExecIncluder(mode, this.fallback?.withFallback(fallback) ?: fallback).also { v ->
                v.trackProgressWith(progressTracker)
                v.mode = this.mode
            }
        }
    }

    override fun include(context: ConfigIncludeContext, what: String): ConfigObject {
        if (!what.startsWith("#!")) return fallback!!.include(context, what)
        if (mode == Mode.DISABLED) throw Disabled(what)
        if (mode == Mode.IGNORE) return ConfigFactory.empty().root()

        check(mode == Mode.PROCESS)
        val includeOrigin = context.relativeTo(".").origin()
        // Uses the including config's own URL when it has one, else the current directory.
        val dir = includeOrigin.url()?.toURI()?.let { Paths.get(it).toAbsolutePath().normalize() } ?: Path.of(".")
        return Shell.at(dir).use { shell ->
            var line = what.substring(2).trim()
            UserError.verify(line.isNotBlank(), "A #! inclusion requires a command but none was specified.")

            var assignKey: String? = null
            if (line[0] == '=') {
                // "#!=version ./gradlew -q printVersion" gives assignKey "version" and line
                // "./gradlew -q printVersion".
                assignKey = line.substringBefore(' ').drop(1)
                UserError.verify(assignKey.isNotBlank(), "You must specify a key name with a #!= include.")
                line = line.substringAfter(' ')
                UserError.verify(line.isNotBlank(), "A #!= inclusion requires a command but none was specified.")
            }

            // Leading tokens containing '=' are skipped as variable assignments: "JAVA_HOME=/jdk
            // ./gradlew build" yields "gradlew".
            val executable = Path.of(line
                .splitQuoted()
                .map { (token, _) -> token }
                .dropWhile { '=' in it }
                .first()
            ).fileName.toString()
            var program = executable

            // The friendly name only appears in progress descriptions and the origin text.
            if (program == "gradlew" || program == "gradle") program = "Gradle" else
                if (program == "mvn" || program == "mvnw") program = "Maven"

            Logger.trace { "Including output of command in directory ${shell.dir()}: $line" }
            val failureMessage = "Hashbang inclusion '$line' didn't work."
            // Subprocess failures are reported as user errors, everything else passes through.
            try {
                val description = if (assignKey != null) "Setting $assignKey to the output of $program" else "Including config from $program"
                try {
                    progressTracker.report(ProgressReport.createIndeterminate(description))
                    val origin = "Output of $program"

                    // if gradlew exists here, *assume* it's the one that we want
                    if (Files.exists(shell.path(executable))) line = line.replaceFirst(Regex("^((\\S*=\\S*\\s+)*)"), "$1./")
                    val line = "$line >log:trace"

                    if (assignKey != null) {
                        val value = if (assignKey.endsWith(ASSIGN_TO_LIST_SUFFIX)) {
                            // "#!=args[] cmd" stores the list result under "args".
                            ConfigValueFactory.fromIterable(shell.invoke<List<String>>(line))
                        } else {
                            ConfigValueFactory.fromAnyRef(shell.invoke<String>(line))
                        }
                        ConfigFactory.empty(origin)
                            .withValue(assignKey.removeSuffix(ASSIGN_TO_LIST_SUFFIX), value.withOrigin(includeOrigin))
                            .root()
                    } else {
                        // Parsing with this includer lets "#!" includes inside the output run too,
                        // under the same mode.
                        val result = shell.invoke<String>(line)
                        ConfigFactory.parseString(
                            result,
                            ConfigParseOptions.defaults()
                                .setIncluder(this)
                                .setOriginDescription(origin)
                        ).root()
                    }
                } finally {
                    // Runs on success and failure alike, so every indeterminate report is followed
                    // by a finished 1 of 1 report.
                    progressTracker.report(ProgressReport.create(description, 1, 1))
                }
            } catch (e: Throwable) {
                // UserErrors, such as those raised by the verify calls, pass through unchanged,
                // and a SubprocessFailed is wrapped with a message naming the command.
                if (e is UserError) throw e
                if (e is SubprocessFailed) throw UserError(failureMessage, e)
                throw e
            }
        }
    }
}
