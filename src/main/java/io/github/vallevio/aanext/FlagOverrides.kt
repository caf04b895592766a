/*
 * Describes feature flags and keeps the user's overrides of them as plain text. FeatureFlag.all is
 * the catalogue the flags screen shows, grouped by FlagGroup and typed by FlagType. FlagOverrides
 * parses the stored "name=value" text into an ordered map, edits that map, and writes it back. Its
 * type checks test values as they are entered.
 */
package io.github.vallevio.aanext

/** A feature flag's value type. */
enum class FlagType(val label: String) {
    /**
     * The labels are the words the screen shows for each type.
     */
    BOOLEAN("Switch"), LONG("Whole number"), DOUBLE("Number"), STRING("Text")
}

/** The flag groups, in the order the flags screen shows them. */
enum class FlagGroup(val label: String) {
    DISPLAY("Display"), MEDIA("Media"), NAVIGATION("Navigation"), SYSTEM("System")
}

/** A flag that the screen knows by name. */
class FeatureFlag(
    val name: String,
    val title: String,
    val description: String?,
    val group: FlagGroup,
    val type: FlagType,
    val default: String?,
) {
    companion object {
        /**
         * A flag's default is the string value it has when no override exists.
         */
        val all = listOf(
            FeatureFlag("SystemUi__dark_mode_enabled", "Dark mode", "Always use the dark theme",
                FlagGroup.DISPLAY, FlagType.BOOLEAN, "false"),
            FeatureFlag("SystemUi__dpi_override", "Screen density", null,
                FlagGroup.DISPLAY, FlagType.LONG, "160"),
            FeatureFlag("Media__volume_step", "Volume step", "How far one press moves the volume",
                FlagGroup.MEDIA, FlagType.DOUBLE, "1.0"),
            FeatureFlag("Navigation__speed_limit_enabled", "Speed limit", "Show the road's speed limit",
                FlagGroup.NAVIGATION, FlagType.BOOLEAN, "false"),
            FeatureFlag("System__launcher_title", "Launcher title", null,
                FlagGroup.SYSTEM, FlagType.STRING, ""),
        )
        /**
         * If two entries shared a name, associateBy would keep the later one.
         */
        val byName = all.associateBy { it.name }
    }
}

/** The overrides, one `name=value` per line, stored whole under the "flags" preference key. */
object FlagOverrides {
    /**
     * Allows letters, digits, underscore, dot, colon and dash only; spaces, "=" and ";" make a
     * name invalid.
     */
    private val NAME = Regex("[A-Za-z0-9_.:-]+")

    /**
     * Each line splits at its first "=", and both sides are trimmed, so " A__x = true " gives A__x
     * to "true" and "k=a=b" gives k to "a=b". A line like "=2" is dropped because its empty name
     * fails the pattern. If a name appears twice, the later value wins but keeps the first
     * position, because of the LinkedHashMap.
     */
    fun parse(raw: String): Map<String, String> = raw.lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() && '=' in it }
        .map { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
        .filter { validName(it.first) }
        .toMap(LinkedHashMap())

    /**
     * Counts only the lines that parse, not the raw lines.
     */
    fun count(raw: String) = parse(raw).size

    /**
     * An existing name keeps its place and gets the new value; a new name goes at the end. Because
     * the text is rebuilt from the parse, any lines that fail to parse are dropped.
     */
    fun set(raw: String, name: String, value: String): String =
        write(parse(raw) + (name to value))

    fun remove(raw: String, name: String): String = write(parse(raw) - name)

    /**
     * Lines are joined without a trailing newline, so an empty map writes "".
     */
    private fun write(overrides: Map<String, String>) =
        overrides.entries.joinToString("\n") { "${it.key}=${it.value}" }

    /** The type a bare stored value reads as. */
    fun typeOf(value: String): FlagType = when {
        value == "true" || value == "false" -> FlagType.BOOLEAN
        value.toLongOrNull() != null -> FlagType.LONG
        value.toDoubleOrNull() != null -> FlagType.DOUBLE
        else -> FlagType.STRING
    }

    fun accepts(type: FlagType, value: String): Boolean = when (type) {
        FlagType.BOOLEAN -> value == "true" || value == "false"
        FlagType.LONG -> value.toLongOrNull() != null
        // isFinite rejects "NaN" and infinities, even though both parse as doubles.
        FlagType.DOUBLE -> value.toDoubleOrNull()?.isFinite() == true
        FlagType.STRING -> true
    }

    /**
     * Requires at least one character.
     */
    fun validName(name: String) = NAME.matches(name)
}
