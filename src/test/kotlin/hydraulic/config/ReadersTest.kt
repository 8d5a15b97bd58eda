/*
 * Tests reading typed values from a Config: read for each supported type, the property delegates
 * that read a key named after the property, and helpers for file paths, brace expansion and item
 * removal. Failures of checks or conversions are expected as ConfigException.BadValue, and missing
 * required keys as ConfigException.Missing.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigMemorySize
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import hydraulic.utils.error.UserError
import java.net.URI
import java.nio.file.Path
import java.time.Duration
import java.time.Period
import java.time.temporal.TemporalAmount
import kotlin.io.path.writeText
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * The config writes dev-mode, and reads map it to DEV_MODE.
 */
enum class Mode { DEV_MODE, PROD }

/**
 * read<Point> builds a Point from the sub-config, as this constructor takes a Config.
 */
class Point(config: Config) {
    val x = config.getInt("x")
}

/** Every delegate once, each with a generic type where it can take one. */
class Delegates(config: Config) {
    /**
     * The leading underscore is dropped, so this reads the key file-name.
     */
    val _fileName: List<String> by config.req()
    val port: Int by config.reqAndAlso<Int> { require(it > 0) { "port must be positive" } }
    val size: Int by config.reqAndConvert { s: String -> s.toInt() }
    val tags: List<String>? by config.opt()
    val retries: Int by config.optOr(3)
    val hosts: List<String>? by config.optAndAlso<List<String>> { require(it.isNotEmpty()) { "hosts is empty" } }
    val modes: Set<Mode>? by config.optAndConvert { m: List<Mode> -> m.toSet() }
    /**
     * ["1", "2"] is summed to 3.
     */
    val count: Int by config.optAndConvertOr(0) { l: List<String> -> l.sumOf { it.toInt() } }
}

class ReadersTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Only the required keys, so the optional properties fall back when no other config is added.
     */
    private val delegateBase = ConfigFactory.parseString("""file-name = [a, b], port = 80, size = "4"""")

    @OptIn(ExperimentalStdlibApi::class)
    @Test
    fun `read converts every supported type`() {
        val c = ConfigFactory.parseString("""
            i = 1, l = 2, d = 1.5, s = "  hi ", b = yes, dur = 2s, per = 3d, mem = 1k
            u = "https://example.com/x", mode = dev-mode, modes = [dev-mode, PROD]
            ints = [1, 2], strs = "x{1,2}", set = [a, a, b], map { a = 1, b = 2 }, point { x = 3 }, points = [{ x = 4 }]
            """)
        assertEquals(1, c.read<Int>("i"))
        assertEquals(2L, c.read<Long>("l"))
        assertEquals(1.5, c.read<Double>("d"))
        // Strings are trimmed: "  hi " reads as hi.
        assertEquals("hi", c.read<String>("s"))
        assertEquals(true, c.read<Boolean>("b"))
        assertEquals(Duration.ofSeconds(2), c.read<Duration>("dur"))
        assertEquals(Period.ofDays(3), c.read<Period>("per"))
        // Asking for TemporalAmount with "2s" gives a Duration.
        assertEquals(Duration.ofSeconds(2), c.read<TemporalAmount>("dur"))
        // 1k is read as 1024 bytes.
        assertEquals(ConfigMemorySize.ofBytes(1024), c.read<ConfigMemorySize>("mem"))
        assertEquals(URI("https://example.com/x"), c.read<URI>("u"))
        assertEquals(Mode.DEV_MODE, c.read<Mode>("mode"))
        assertEquals(listOf(Mode.DEV_MODE, Mode.PROD), c.read<List<Mode>>("modes"))
        assertEquals(listOf(Mode.DEV_MODE, Mode.PROD), c.read<List<Mode>>("modes", typeOf<List<Mode>>().javaType))
        assertEquals(listOf(1, 2), c.read<List<Int>>("ints"))
        // A single string read as a list is brace expanded: x{1,2} gives x1 and x2.
        assertEquals(listOf("x1", "x2"), c.read<List<String>>("strs"))
        // Reading as a set drops the duplicate a.
        assertEquals(setOf("a", "b"), c.read<Set<String>>("set"))
        assertEquals(mapOf("a" to 1, "b" to 2), c.read<Map<String, Int>>("map"))
        assertEquals(mapOf("a" to 1, "b" to 2), c.read<Map<String, Int>>("map", typeOf<Map<String, Int>>().javaType))
        assertEquals(3, c.read<Point>("point")!!.x)
        assertEquals(4, c.read<List<Point>>("points")!!.single().x)
        assertEquals(3, c.read<Config>("point")!!.getInt("x"))
        assertEquals(setOf("x"), c.read<ConfigObject>("point")!!.keys)
        assertEquals("1", c.read<ConfigValue>("i")!!.unwrapped().toString())
        // An absent key reads as null, not as an exception.
        assertNull(c.read<Int>("absent"))
        assertNull(c.getValueOrNull("absent"))
    }

    @Test
    fun `read rejects bad values`() {
        val c = ConfigFactory.parseString("blank = \" \", u = \"not a url\", modes = [prod, staging], n = x")
        // A blank string and a bad URL are wrapped in BadValue with a UserError as the cause.
        assertTrue(assertThrows<ConfigException.BadValue> { c.read<String>("blank") }.cause is UserError)
        assertTrue(assertThrows<ConfigException.BadValue> { c.read<URI>("u") }.cause is UserError)
        val enum = assertThrows<ConfigException.BadValue> { c.read<List<Mode>>("modes") }
        // Names are upper-cased before lookup, so prod matches PROD while staging fails as
        // STAGING, and the message lists the valid constants.
        assertTrue(enum.message!!.contains("no constant of the name 'STAGING' (should be one of [DEV_MODE, PROD])"))
        assertThrows<ConfigException.WrongType> { c.read<Int>("n") }
    }

    @Test
    fun `delegates read the caller's type under the kebab-case key`() {
        val d = Delegates(delegateBase.withFallback(ConfigFactory.parseString(
            """tags = [x, y], retries = 5, hosts = [h], modes = [prod, prod], count = ["1", "2"]""")))
        assertEquals(listOf("a", "b"), d._fileName)
        assertEquals(80, d.port)
        assertEquals(4, d.size)
        assertEquals(listOf("x", "y"), d.tags)
        assertEquals(5, d.retries)
        assertEquals(listOf("h"), d.hosts)
        assertEquals(setOf(Mode.PROD), d.modes)
        assertEquals(3, d.count)

        val absent = Delegates(delegateBase)
        // Missing optional keys give null, or the default: retries 3 and count 0.
        assertEquals(listOf(null, 3, null, null, 0), listOf(absent.tags, absent.retries, absent.hosts, absent.modes, absent.count))
        for (key in listOf("file-name", "port", "size")) {
            // Each required key, when removed, fails construction.
            assertThrows<ConfigException.Missing> { Delegates(delegateBase.withoutPath(key)) }
        }
    }

    @Test
    fun `delegate checks and conversions that throw become bad values`() {
        // Each line fails differently: port 0 fails the check, four and x are not numbers, hosts
        // is empty, and none is no Mode constant.
        for (bad in listOf("port = 0", "size = four", "hosts = []", "modes = [none]", "count = [x]")) {
            assertThrows<ConfigException.BadValue>(bad) { Delegates(ConfigFactory.parseString(bad).withFallback(delegateBase)) }
        }
        val e = assertThrows<ConfigException.BadValue> { Delegates(delegateBase.withValue("port", -1)) }
        // The check's own message is kept in the BadValue message.
        assertTrue(e.message!!.contains("port must be positive"))
    }

    @Test
    fun `paths resolve against the file and string lists expand`() {
        val file = dir.resolve("sub").toFile().apply { mkdirs() }.toPath().resolve("a.conf")
        file.writeText("p = ../x.txt, ps = [\"{a,b}.txt\", c/d], list = [apple, milk, \"-apple\", worms]")
        val c = ConfigFactory.parseFile(file.toFile())
        // Paths resolve against the file's folder, sub, so ../x.txt is dir/x.txt.
        assertEquals(dir.resolve("x.txt"), c.getFilePath("p"))
        assertEquals(dir.resolve("x.txt"), c.read<Path>("p"))
        // Entries are brace expanded first and then resolved, giving three paths.
        assertEquals(listOf("a.txt", "b.txt", "c/d").map { dir.resolve("sub").resolve(it) }, c.getFilePathList("ps"))
        assertEquals(listOf("a.txt", "b.txt", "c/d"), c.getBraceExpandedStringList("ps"))
        // "-apple" removes apple and is dropped itself, leaving milk and worms.
        assertEquals(listOf("milk", "worms"), c.getStringList("list").applyItemRemovalsPrefixedWith("-"))
        // Nested groups expand too: a.{x1,y{1,2}} gives a.x1, a.y1 and a.y2.
        assertEquals(listOf("a.x1", "a.y1", "a.y2"), ConfigFactory.parseString("k = \"a.{x1,y{1,2}}\"").getBraceExpandedStringList("k"))
    }
}
