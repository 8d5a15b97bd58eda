package hydraulic.shell

import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitQuoted
import java.io.IOException
import java.nio.file.Path
import kotlin.concurrent.thread
import org.tinylog.kotlin.Logger

/**
 * Runs command lines in [dir], without a system shell in between. A line is split with [splitQuoted]: leading unquoted
 * `NAME=value` tokens set environment variables, the next token is the program (`./x` is relative to [dir]) and the
 * rest are its arguments. A trailing `>log:LEVEL` token copies what the command prints to the log at that level.
 */
class Shell private constructor(private val dir: Path) : AutoCloseable {
    fun dir(): Path = dir

    fun path(name: String): Path = dir.resolve(name)

    /** The command's stdout as a [String] with surrounding whitespace trimmed, or as a [List] of its non-blank lines. */
    inline fun <reified T> invoke(line: String): T {
        val output = run(line)
        return when (T::class) {
            String::class -> output.joinToLines().trim()
            List::class -> output.filter { it.isNotBlank() }
            else -> throw IllegalArgumentException("Cannot return the output of a command as ${T::class}")
        } as T
    }

    /** Runs [line] and returns the lines of its stdout; throws [SubprocessFailed] if it can't start or exits non-zero. */
    @PublishedApi
    internal fun run(line: String): List<String> {
        val tokens = line.splitQuoted().toMutableList()
        val log = logger(tokens.lastOrNull()?.takeIf { (token, quoted) -> !quoted && token.startsWith(">log:") }
            ?.let { tokens.removeAt(tokens.lastIndex).first.removePrefix(">log:").lowercase() })
        val environment = tokens.takeWhile { (token, quoted) -> !quoted && '=' in token }.map { it.first }
        val command = tokens.drop(environment.size).map { it.first }.toMutableList()
        val commandLine = command.joinToString(" ")
        if (command.isEmpty()) throw SubprocessFailed(line, null, "", IllegalArgumentException("No program given."))
        if ('/' in command[0]) command[0] = dir.resolve(command[0]).normalize().toString()

        val builder = ProcessBuilder(command).directory(dir.toFile())
        environment.forEach { builder.environment()[it.substringBefore('=')] = it.substringAfter('=') }
        val process = try {
            builder.start()
        } catch (e: IOException) {
            throw SubprocessFailed(commandLine, null, "", e)
        }
        process.outputStream.close()
        val stderr = StringBuilder()
        val stderrReader = thread {
            process.errorStream.bufferedReader().forEachLine {
                stderr.appendLine(it)
                log(it)
            }
        }
        val stdout = process.inputStream.bufferedReader().readLines().onEach { log(it) }
        stderrReader.join()
        val exitCode = process.waitFor()
        if (exitCode != 0) throw SubprocessFailed(commandLine, exitCode, stderr.toString())
        return stdout
    }

    private fun logger(level: String?): (String) -> Unit = when (level) {
        null -> { _ -> }
        "trace" -> { text -> Logger.trace { text } }
        "debug" -> { text -> Logger.debug { text } }
        "info" -> { text -> Logger.info { text } }
        "warn" -> { text -> Logger.warn { text } }
        "error" -> { text -> Logger.error { text } }
        else -> throw IllegalArgumentException("Unknown log level '$level'")
    }

    /** Nothing stays open: each command is waited for before [invoke] returns. */
    override fun close() {}

    companion object {
        fun at(dir: Path) = Shell(dir)
    }
}
