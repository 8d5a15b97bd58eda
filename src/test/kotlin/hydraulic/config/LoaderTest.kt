/*
 * Tests VersionedConfigFileLoader against real files in a JUnit temporary folder. It covers
 * merging a file with defaults and extra keys, schema-version checks, turning config errors into
 * UserError messages, loading from an in-memory file system, and includes that run commands. The
 * helpers share the @TempDir folder: file writes a named file there, and load writes app.conf and
 * loads it with TestView for schema version 2, after applying an optional setup block to the
 * loader.
 */
package hydraulic.config

import com.google.common.jimfs.Configuration
import com.google.common.jimfs.Jimfs
import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigParseOptions
import dev.hydraulic.progress.api.ProgressReport
import hydraulic.config.VersionedConfigFileLoader.ConfigFromTheFuture
import hydraulic.config.VersionedConfigFileLoader.InvalidSchemaVersion
import hydraulic.config.VersionedConfigFileLoader.UnsupportedSchemaVersion
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class LoaderTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The converter list given to load is read by position, entry i serving schema version i + 1,
     * so listOf(null, converter) leaves version 1 unsupported and makes 2 the newest, as the
     * schema test asserts.
     */
    private val converter = { config: Config, origin: ConfigOrigin -> TestView(config, origin) }

    private fun file(name: String, text: String): Path = dir.resolve(name).apply { writeText(text) }

    /**
     * Each call overwrites app.conf, so a test that loads twice sees only the latest text.
     */
    private fun load(text: String, setup: VersionedConfigFileLoader<TestView>.() -> Unit = {}) =
        VersionedConfigFileLoader<TestView>().apply(setup).load(listOf(null, converter), file("app.conf", text))

    @Test
    fun `loads merged files into a view, a trimmed config and a redacted one`() {
        // The file's name = demo overrides the defaults' name = fallback, while flag = on comes
        // only from the defaults.
        val defaults = file("defaults.conf", "app { name = fallback, secret = s0, flag = on }")
        val path = file("app.conf", "schema-version = 2\napp { name = demo, secret = hunter2, path = \${env.PATH} }")
        val loader = VersionedConfigFileLoader<TestView>().apply {
            // Extra key values are HOCON text, so "[a, b]" becomes a list and "null" a null value,
            // both checked below.
            extraKeys["app.list"] = "[a, b]"
            extraKeys["app.none"] = "null"
            keysToRedact += "app.secret"
        }
        val (view, config, redacted) = loader.load(listOf(null, converter), path, defaults)
        assertEquals("demo", view.name)
        assertEquals(8080, view.port)
        assertEquals(System.getenv("PATH"), view.config.getString("path"))
        assertEquals(listOf("a", "b"), config.getStringList("app.list"))
        assertTrue(config.getIsNull("app.none"))
        assertTrue(config.getBoolean("app.flag"))
        // env.PATH resolves from the process environment, yet the env subtree is not kept in the
        // returned config.
        assertFalse(config.hasPath("env"))
        assertEquals(8080, config.getInt("app.port"))
        assertEquals("<redacted>", redacted.getString("app.secret"))
        // port 8080 comes only from the view's own defaults, and the redacted copy leaves it out
        // while keeping the file's app.name.
        assertFalse(redacted.hasPath("app.port"))
        assertTrue(redacted.hasPath("app.name"))
    }

    @Test
    fun `schema version picks the converter, is appended when missing, and is checked`() {
        val path = file("app.conf", "app.name = x")
        // With no schema-version in the file, the loader appends the newest version, 2, to the end
        // of the file.
        VersionedConfigFileLoader<TestView>().apply { addMissingSchemaVersion = true }.load(listOf(null, converter), path)
        assertTrue(path.readText().endsWith("schema-version = 2\n"))

        // 3 is past the newest version, 0 and non-numbers are invalid, and 1 maps to the null
        // slot.
        assertThrows<ConfigFromTheFuture> { load("schema-version = 3") }
        assertThrows<InvalidSchemaVersion> { load("schema-version = x") }
        assertThrows<InvalidSchemaVersion> { load("schema-version = 0") }
        assertThrows<UnsupportedSchemaVersion> { load("schema-version = 1") }
        val future = assertThrows<UsingKeyFromFutureSchemaException> {
            // The callback says version 3 added the keys of the brace pattern app.{other,name};
            // the version-2 file already uses app.name, so that key and 3 are reported.
            VersionedConfigFileLoader<TestView>().apply { checkForNewKeysCallback = { _, _ -> mapOf(3 to setOf("app.{other,name}")) } }
                .load(listOf(converter, converter, converter), file("app.conf", "schema-version = 2\napp.name = x"))
        }
        assertEquals("app.name" to 3, future.newKey to future.addedInVersion)
    }

    @Test
    fun `errors become readable user errors`() {
        fun message(text: String) = assertThrows<UserError> { load(text) }.message
        // A missing required key names the file as incomplete, with the key relative to the app
        // section.
        assertEquals("app.conf is incomplete. No configuration setting found for key 'name'", message("app.port = 1"))
        assertEquals("Key name cannot be blank.", message("app.name = \"  \""))
        assertEquals("There is a type error in app.conf.", message("app { name = x, port = many }"))
        val unset = assertThrows<UserError> { load("app.name = \${env.NO_SUCH_VARIABLE_HERE}") }
        // The unset variable's name appears in the cause's message, not in the UserError's own
        // message.
        assertTrue(unset.cause!!.message!!.contains("expects the environment variable 'NO_SUCH_VARIABLE_HERE' which is not set"))

        // The byte 0xff never occurs in UTF-8, so the file cannot be decoded.
        dir.resolve("app.conf").writeBytes(byteArrayOf('a'.code.toByte(), 0xff.toByte()))
        val notUtf8 = assertThrows<UserError> { VersionedConfigFileLoader.load(converter, dir.resolve("app.conf")) }
        assertTrue(notUtf8.message!!.endsWith("app.conf is not encoded as UTF-8."))
    }

    @Test
    fun `a view gets defaults, a custom assembler and renders as JSON`() {
        val assembler = object : ConfigAssembler {
            // The assembler writes port 1 after falling back to defaults, so it wins over the
            // default 8080.
            override fun assemble(initial: Config, defaults: Config) = initial.withFallback(defaults).withValue("app.port", 1).resolve()
        }
        val view = TestView(ConfigFactory.parseString("app.name = x"), assembler = assembler)
        assertEquals(1, view.port)
        // Whitespace is stripped so the comparison does not depend on how the JSON is laid out.
        assertEquals("{\"app\":{\"name\":\"x\",\"port\":1}}", view.toString().replace(Regex("\\s"), ""))
    }

    @Test
    fun `loads from an in-memory file system`() {
        // The path belongs to a Jimfs file system, not the default one.
        val path = Jimfs.newFileSystem(Configuration.unix()).getPath("/app.conf").apply { writeText("app.name = mem") }
        assertEquals("mem", VersionedConfigFileLoader.load(converter, path).view.name)
    }

    @Test
    fun `command includes run in the file's folder and report progress`() {
        file("here.txt", "local")
        // ${'$'} puts a literal dollar sign in the script, so the shell expands GREETING when tool
        // runs.
        file("tool", "#!/bin/sh\necho \"${'$'}GREETING\"").toFile().setExecutable(true)
        val reports = mutableListOf<String>()
        // "#!cmd" includes the command's output as config; "#!=key cmd" sets key to the output,
        // and a key ending in [] takes the output's lines as a list; cat here.txt shows commands
        // run in the file's folder; the missing optional file is skipped.
        val result = load("""
            include "#!echo app.name = from-echo"
            include "#!=app.who echo 'hello  world'"
            include "#!=app.lines[] printf 'a\\nb\\n'"
            include "#!=app.one[] echo one"
            include "#!=app.here cat here.txt"
            include "#!=app.greeting GREETING=hi tool"
            include "missing.conf"
            """) {
            tracker = object : ProgressReport.Tracker {
                override fun report(progress: ProgressReport) { reports += progress.description }
            }
        }.view.config
        assertEquals("from-echo", result.getString("name"))
        // The quotes keep the two spaces inside one argument.
        assertEquals("hello  world", result.getString("who"))
        assertEquals(listOf("a", "b"), result.getStringList("lines"))
        assertEquals(listOf("one"), result.getStringList("one"))
        assertEquals("local", result.getString("here"))
        assertEquals("hi", result.getString("greeting"))
        assertTrue("Setting app.who to the output of echo" in reports)
        assertTrue("Including config from echo" in reports)

        // false exits non-zero, which surfaces as a UserError whose cause is SubprocessFailed.
        val failed = assertThrows<UserError> { load("include \"#!=app.name false\"") }
        assertEquals("app.conf: Hashbang inclusion 'false' didn't work.", failed.message)
        assertTrue(failed.cause is SubprocessFailed)
        assertThrows<ExecIncluder.Disabled> { load("include \"#!echo a = 1\"") { untrusted = true } }
        // In IGNORE mode a command include adds nothing and the parsed config is empty.
        val ignored = ConfigFactory.parseString("include \"#!echo a = 1\"", ConfigParseOptions.defaults().setIncluder(ExecIncluder(ExecIncluder.Mode.IGNORE)))
        assertTrue(ignored.isEmpty)
    }

    @Test
    fun `a missing optional include calls the missing file handler`() {
        val missing = mutableListOf<ConfigException.IO>()
        load("include \"missing.conf\"\napp.name = x") { missingFileHandler = { missing += it } }
        // The handler is called exactly once for the single missing include, and loading still
        // finishes.
        assertEquals(1, missing.size)
    }
}
