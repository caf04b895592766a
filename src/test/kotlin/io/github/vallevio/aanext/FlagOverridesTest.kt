/*
 * Plain JUnit tests for FlagOverrides' text format: editing keeps the other entries, parsing skips
 * bad lines, and the type and name checks behave as expected. No Android runtime is needed.
 */
package io.github.vallevio.aanext

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FlagOverridesTest {
    @Test
    fun setRemoveAndParseKeepEveryOtherOverride() {
        // Two set calls starting from "" build a two-line text, one override per line.
        val raw = FlagOverrides.set(FlagOverrides.set("", "A__x", "1"), "B__y", "two words")
        assertEquals(mapOf("A__x" to "1", "B__y" to "two words"), FlagOverrides.parse(raw))
        // Setting an existing name changes only its value.
        assertEquals(mapOf("A__x" to "3", "B__y" to "two words"), FlagOverrides.parse(FlagOverrides.set(raw, "A__x", "3")))
        assertEquals(mapOf("B__y" to "two words"), FlagOverrides.parse(FlagOverrides.remove(raw, "A__x")))
        // Only the first "=" separates the name, so the value may itself contain "=".
        assertEquals(mapOf("k" to "a=b"), FlagOverrides.parse("k=a=b"))
    }

    @Test
    fun parseSkipsBlankLinesLinesWithoutValueAndInvalidNames() {
        // The blank line, "not a line" (no "="), "bad name" (it has a space) and "=2" (empty name)
        // are dropped. "B.c-d:e=" is kept with an empty value.
        val raw = "\n  A__x = true \nnot a line\nbad name=1\n=2\nB.c-d:e=\n"
        assertEquals(mapOf("A__x" to "true", "B.c-d:e" to ""), FlagOverrides.parse(raw))
        // count is 2, the parsed entries, not the six lines.
        assertEquals(2, FlagOverrides.count(raw))
    }

    @Test
    fun typeOfReadsTheNarrowestType() {
        // "True" is STRING because only lower-case "true" and "false" count as BOOLEAN; "" is
        // STRING too.
        assertEquals(listOf(FlagType.BOOLEAN, FlagType.LONG, FlagType.DOUBLE, FlagType.STRING, FlagType.STRING),
            listOf("false", "-12", "0.5", "True", "").map(FlagOverrides::typeOf))
    }

    @Test
    fun acceptsChecksTheValueAgainstItsType() {
        assertTrue(FlagOverrides.accepts(FlagType.BOOLEAN, "true"))
        assertFalse(FlagOverrides.accepts(FlagType.BOOLEAN, "yes"))
        assertTrue(FlagOverrides.accepts(FlagType.LONG, "-42"))
        assertFalse(FlagOverrides.accepts(FlagType.LONG, "4.2"))
        assertTrue(FlagOverrides.accepts(FlagType.DOUBLE, "4.2e3"))
        // NaN is rejected for DOUBLE even though it parses as a double.
        assertFalse(FlagOverrides.accepts(FlagType.DOUBLE, "NaN"))
        assertFalse(FlagOverrides.accepts(FlagType.DOUBLE, "four"))
        assertTrue(FlagOverrides.accepts(FlagType.STRING, "anything at all"))
    }

    @Test
    fun validNameAllowsLettersDigitsDotsDashesUnderscoresAndColons() {
        assertTrue(FlagOverrides.validName("Pkg.Feature__flag-2:x"))
        // Colons are allowed, but the empty name, space, semicolon and "=" are not.
        listOf("", "has space", "semi;colon", "eq=ual").forEach { assertFalse(it, FlagOverrides.validName(it)) }
    }
}
