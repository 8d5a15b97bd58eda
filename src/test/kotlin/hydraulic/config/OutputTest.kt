/*
 * Tests the output helpers: rendering a config as an INI file, building configs that hold only
 * derived values, and the JSON, HOCON, flat-properties and origin helpers. Each test builds
 * configs from strings and compares rendered text or values.
 */
package hydraulic.config

import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOriginFactory
import com.typesafe.config.ConfigValueFactory
import hydraulic.utils.error.UserError
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class OutputTest {
    /**
     * The lower-case top-level key is left out of the INI output, as the expected text below
     * shows.
     */
    private val ini = ConfigFactory.parseString("""
        # The main section
        Main {
          # Second
          b = true
          a = [" x ", 2]
        }
        Extra { n = 1 }
        lower = ignored
        """)

    @Test
    fun `INI files render upper-case sections with comments, required sections first`() {
        val file = ConfigAsINIFile(ini, listOf("Extra"), null, true, "app.ini")
        assertEquals("app.ini", file.fileName)
        // The required Extra section comes first; comments are carried over, keys are sorted, a
        // list becomes repeated a= lines, " x " is trimmed, and true becomes yes because the
        // last-but-one argument is true.
        assertEquals("[Extra]\nn=1\n\n# The main section\n[Main]\na=x\na=2\n# Second\nb=yes\n", file.content)
        assertTrue(ConfigAsINIFile(ini, null, null, false, "a.ini").content.contains("b=true"))

        // A config that already has file-name and content keys is used as it stands.
        val given = ConfigAsINIFile(ConfigFactory.parseString("file-name = x.ini, content = \"[A]\""), null, null, true, null)
        assertEquals("x.ini" to "[A]", given.fileName to given.content)
    }

    @Test
    fun `INI files refuse missing sections, a missing name and other values`() {
        val missing = assertThrows<UserError> { ConfigAsINIFile(ini, listOf("Other"), "See the docs.", true, "a.ini") }
        assertEquals("The INI file must have a [Other] section.\nSee the docs.", missing.message)
        assertEquals("You must specify a file-name key for an INI block",
            assertThrows<UserError> { ConfigAsINIFile(ini, null, null, true, null) }.message)
        // A list nested inside a list cannot be written as an INI value.
        assertThrows<UserError> { ConfigAsINIFile(ConfigFactory.parseString("S.k = [[1]]"), null, null, true, "a.ini") }
    }

    @Test
    fun `builders derive values and return only what they added`() {
        val base = ConfigFactory.parseString("name = app, greeting = \"hi \"\${name}, later = \${missing}")
        val builder = ConfigBuilder(base)
        // partial resolves what it can, despite the unresolvable ${missing}.
        assertEquals("hi app", builder.partial.getString("greeting"))
        val built = buildConfig(base, "derived") {
            put("version", 2)
            derive("name", "id") { it.uppercase() }
            derive("greeting", "greeting") { "never" }
            derive("absent", "x") { "never" }
            derive("name", "skipped") { null }
        }
        // Only keys the block added are returned; derive is skipped when the target exists, the
        // source is absent, or the lambda returns null.
        assertEquals(setOf("version", "id"), built.root().keys)
        assertEquals("APP", built.getString("id"))
        assertEquals("derived", built.getValue("id").origin().description())
    }

    @Test
    fun `rendering helpers`() {
        val c = ConfigFactory.parseString("a = 1, b { c = x, d = \${a} }")
        // jsonOneLine leaves the unresolved ${a} in place.
        assertEquals("{\"a\":1,\"b\":{\"c\":\"x\",\"d\":\${a}}}", c.jsonOneLine)
        assertEquals(1, c.partiallyResolved.getInt("b.d"))
        val resolved = c.resolve()
        assertEquals("a = 1\nb.c = \"x\"\nb.d = 1", resolved.renderToFlatProperties())
        assertEquals(resolved, ConfigFactory.parseString(resolved.hocon))
        assertEquals(resolved, ConfigFactory.parseString(resolved.json))
        assertFalse(resolved.hocon.contains('"'))
        assertEquals(listOf(1, 2), resolved.withValue("l", listOf(1, 2)).getIntList("l"))

        val origin = ConfigOriginFactory.newSimple("here")
        assertEquals("here", resolved.withOrigin(origin).getValue("b.c").origin().description())
        val list = ConfigValueFactory.fromIterable(listOf(mapOf("k" to 1))).withOriginRecursive(origin)
        // withOriginRecursive reaches values inside list elements as well.
        assertEquals("here", list.atKey("l").getConfigList("l")[0].getValue("k").origin().description())
    }
}
