/*
 * Reads typed values out of a Typesafe Config tree by dispatching on a reflected Type. Scalars map
 * to the matching Config getters, List, Set and Map recurse through readAsList and read, enums are
 * matched after upper-casing, and other classes are built by a pluggable reader function. read
 * turns any non-ConfigException failure into ConfigException.BadValue that carries the value's
 * origin. The property-delegate builders capture their reified generic type with TypeHolder and
 * hand it to closure objects. String lists and file paths pass through brace expansion, and paths
 * resolve against the folder of the file that defined them.
 */
@file:JvmName("ConfigReaders")

package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigMemorySize
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory
import com.typesafe.config.ConfigValueType
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.braceExpandToSequence
import hydraulic.kotlin.utils.text.toCasingStyle
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.UserInput
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.net.URI
import java.nio.file.Path
import java.time.Duration
import java.time.Period
import java.time.temporal.TemporalAmount
import java.util.LinkedHashSet
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty

/**
 * Reader used for user-defined object types whenever a caller of read passes none.
 */
private val defaultConfigObjectReader: (ConfigObject, Class<*>) -> Any? = ConfigReadersDefaultConfigObjectReaderClosure

// Item types that go through the list readers even when the value is not a list
private val typesWithCustomValueHandling = setOf(
    String::class.java,
    Path::class.java,
    URI::class.java,
    ConfigValue::class.java
)

/**
 * The anonymous TypeHolder subclass keeps the full generic type, such as List<String>, which
 * erasure would otherwise lose; the result is null when the path is absent.
 */
inline fun <reified T> Config.read(path: String): T? {
    val type = object : TypeHolder<T>() {}.type
    return read<T>(path, type)
}

/**
 * Returns null rather than throwing ConfigException.Missing; in Typesafe Config, hasPath is also
 * false for a key explicitly set to null.
 */
fun Config.getValueOrNull(path: String): ConfigValue? {
    if (!hasPath(path)) return null
    return getValue(path)
}

/** Query a type from the Config. Generics can be obtained using reified TypeHolders. */
fun <T> Config.read(keyPath: String, type: Type, reader: (ConfigObject, Class<*>) -> Any? = defaultConfigObjectReader): T? {
    // An absent or null key yields null so that optional readers can fall back; only present
    // values are parsed.
    if (!hasPath(keyPath)) return null
    try {
        // The cast to T is unchecked, so a type that disagrees with T surfaces later at the
        // caller's use site.
        return readAsJavaObject(keyPath, type, reader) as T?
    } catch (e: ConfigException) {
        //Keep ConfigException
        throw e
    } catch (e: Exception) {
        //Catch our errors in validation etc and wrap with a useful message and origin
        throw ConfigException.BadValue(
                getValue(keyPath).origin(),
                keyPath,
                e.message ?: keyPath + " failed validation (${e::class.java.simpleName})",
                e
        )
    }
}

/**
 * Matching is by upper-casing and mapping dashes to underscores, so "dry-run" looks up the
 * constant DRY_RUN; any non-string value is rejected before lookup.
 */
private fun Config.readAsEnum(path: String, enumClass: Class<out Enum<*>>): Enum<*> {
    val value = getValue(path)
    if (value.valueType() != ConfigValueType.STRING)
        throw ConfigException.BadValue(value.origin(), path, "The value at $path must be a string")

    val stringValue = (value.unwrapped() as String).uppercase().replace('-', '_')
    try {
        return java.lang.Enum.valueOf(enumClass, stringValue)

    } catch (e: IllegalArgumentException) {
        // Lists every constant name so the error message shows the allowed spellings.
        val validValuesStr = enumClass.enumConstants.map { it.name }
        throw ConfigException.BadValue(value.origin(), path, "The enum class ${enumClass.simpleName} has no constant of the name '$stringValue' (should be one of $validValuesStr)")
    }
}

/**
 * The element type is the first type argument; a wildcard such as ? extends Foo, which Kotlin
 * emits for List<out Foo>, is replaced by its upper bound Foo.
 */
private fun Config.readAsList(
        keyPath: String,
        type: Type,
        reader: (ConfigObject, Class<*>) -> Any?
): List<Any?> {
    val itemsType = (type as ParameterizedType).actualTypeArguments[0].let {
        if (it is WildcardType) {
            it.upperBounds[0]
        } else {
            it
        }
    }

    val value = getValue(keyPath)
    // A lone scalar is wrapped as a one-item list, so port = 80 read as List<Int> gives [80];
    // String, Path, URI and ConfigValue skip this so that a single string still goes through brace
    // expansion below.
    if (value.valueType() != ConfigValueType.LIST
            && !typesWithCustomValueHandling.contains(itemsType)) {
        return listOf(readAsJavaObject(keyPath, itemsType, reader))
    }

    val unwrapped = when (itemsType) {
        // The typed list getters throw ConfigException.WrongType on a bad element, and read
        // rethrows that unchanged.
        Int::class.javaObjectType -> getIntList(keyPath)
        Long::class.javaObjectType -> getLongList(keyPath)
        Double::class.javaObjectType -> getDoubleList(keyPath)
        String::class.java -> getBraceExpandedStringList(keyPath)
        Path::class.java -> getFilePathList(keyPath)
        // Each expanded string is parsed with the URI constructor; a URISyntaxException is wrapped
        // by read into BadValue.
        URI::class.java -> getBraceExpandedStringList(keyPath).map { URI(it) }
        Boolean::class.javaObjectType -> getBooleanList(keyPath)
        Duration::class.java -> getDurationList(keyPath)
        ConfigMemorySize::class.java -> getMemorySizeList(keyPath)
        Config::class.java -> getConfigList(keyPath)
        ConfigObject::class.java -> getObjectList(keyPath)
        ConfigValue::class.java -> {
            // A single string is brace-expanded and every resulting item gets the original value's
            // origin, so later errors still point at the source line.
            if (value.valueType() == ConfigValueType.STRING) {
                ConfigValueFactory
                        .fromIterable(getBraceExpandedStringList(keyPath))
                        .map { it.withOrigin(value.origin()) }
            } else if (value.valueType() != ConfigValueType.LIST) {
                listOf(value)
            } else {
                this.getList(keyPath)
            }
        }

        else -> {
            //We don't know the json key contains a general List. Check if it is a user type
            if (itemsType !is Class<*>) throw IllegalArgumentException("List<$itemsType> is unsupported: must be Int, Long, String, Boolean, Double, Duration, ConfigMemorySize, Config, ConfigObject, Enum")
            if (itemsType.isEnum) {
                // Each element is re-rooted at keyPath with atPath so that readAsEnum can look it
                // up by the same path, and errors report keyPath.
                getList(keyPath).map { it.atPath(keyPath).readAsEnum(keyPath, itemsType as Class<out Enum<*>>) }
            } else {
                val listValues = getObjectList(keyPath)
                // Every element must be an object; a null from the reader aborts the whole list.
                listValues.map { reader(it, itemsType) ?: throw IllegalArgumentException("Could not convert config object to $itemsType") }
            }
        }
    }
    return unwrapped
}

/**
 * Matches on boxed classes via javaObjectType because TypeHolder and generic arguments yield
 * java.lang.Integer, not the primitive int.
 */
private fun Config.readAsJavaObject(keyPath: String, type: Type, reader: (ConfigObject, Class<*>) -> Any?): Any? {
    return when (type) {
        Int::class.javaObjectType -> getInt(keyPath)
        Long::class.javaObjectType -> getLong(keyPath)
        Double::class.javaObjectType -> getDouble(keyPath)
        String::class.java -> {
            // Indentation and surrounding whitespace are stripped, and a value that is empty or
            // only spaces fails verification.
            val v = getString(keyPath).trimIndent().trim()
            UserError.verify(v.isNotBlank(), "Key $keyPath cannot be blank.")
            v
        }
        Boolean::class.javaObjectType -> getBoolean(keyPath)
        Duration::class.java -> getDuration(keyPath)
        Period::class.java -> getPeriod(keyPath)
        // Typesafe's getTemporal returns either a Duration or a Period depending on the unit
        // written.
        TemporalAmount::class.java -> getTemporal(keyPath)
        Path::class.java -> getFilePath(keyPath)
        URI::class.java -> UserInput.url(getString(keyPath))
        ConfigMemorySize::class.java -> getMemorySize(keyPath)
        Config::class.java -> getConfig(keyPath)
        ConfigObject::class.java -> getObject(keyPath)
        ConfigValue::class.java -> getValue(keyPath)
        else -> {
            //Convert it to a Java class
            when {
                type is ParameterizedType -> {
                    when (type.rawType) {
                        List::class.java -> {
                            readAsList(keyPath, type, reader)
                        }
                        Set::class.java -> {
                            // LinkedHashSet keeps config order; a duplicate keeps only its first
                            // position.
                            LinkedHashSet(readAsList(keyPath, type, reader))
                        }
                        Map::class.java -> {
                            val keyType = type.actualTypeArguments[0]
                            val itemsType = type.actualTypeArguments[1]
                            // A wildcard value type must have exactly one upper bound, because
                            // single() throws otherwise.
                            val translatedItemsType = (itemsType as? WildcardType)?.upperBounds?.single() ?: itemsType

                            // Identity comparison works because Class objects are unique per
                            // loader; any other key type is rejected.
                            if (keyType !== String::class.java) {
                                throw IllegalArgumentException("Only Map<String, T> is supported, found: ${type.typeName} ")
                            }

                            getObject(keyPath)
                                    .mapNotNull { (key, _) ->
                                        // Return the value read from subkeypath if present, else null as
                                        // mapNotNull will throw the entry out
                                        val subKeyPath = "${keyPath}.\"$key\""
                                        // Recursive read so any supported value type works and
                                        // failures are wrapped with the entry's own path; null
                                        // values make read return null and mapNotNull drops them.
                                        val reparsedValue = read<Any>(subKeyPath, translatedItemsType)
                                        reparsedValue?.let { key to it }
                                    }
                                    .toMap()
                        }
                        else -> throw IllegalArgumentException("Non-convertible parametric type ${type.typeName}")
                    }
                }
                // Raw ConfigList is refused because List<Config> or List<ConfigValue> go through
                // readAsList instead.
                type === ConfigList::class.java -> throw IllegalArgumentException("Write List<Config> not ConfigList")
                type is Class<*> -> {
                    if (type.isEnum) {
                        @Suppress("UNCHECKED_CAST")
                        readAsEnum(keyPath, type as Class<out Enum<*>>)
                    } else {
                        // getObject throws ConfigException.WrongType when the value is not an
                        // object, before the reader is tried.
                        val configObject = getObject(keyPath)
                        reader(configObject, type)
                                ?: throw IllegalArgumentException("Could not read object as type ${type.typeName} - check it has a single-arg constructor (i.e. isn't an inner class).")
                    }
                }
                else -> {
                    throw IllegalArgumentException("Non-convertible type ${type.typeName}")
                }
            }
        }
    }
}

/** Gets a required property with property delegation, similar to Kotlin lateinit. Throws ConfigException.Missing if not set */
inline fun <reified CONFIG_TYPE> Config.req(): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, CONFIG_TYPE>> =
        PropertyDelegateProvider { _, property ->
            val configPath = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
            // The key is the property name with leading underscores removed, converted to kebab
            // casing; a missing or null key throws Missing with the whole config's origin.
            val result = read<CONFIG_TYPE>(configPath)
                    ?: throw ConfigException.Missing(origin(), configPath)
            // The value is read once, when the delegate is provided at property declaration, so a
            // missing key fails at construction rather than on first access.
            RequiredValue(result)
        }

/**
 * Like the other builders below, this captures the generic type with TypeHolder and hands it, with
 * the config and callback, to a closure object that does the reading.
 */
inline fun <reified CONFIG_TYPE> Config.reqAndAlso(noinline check: (CONFIG_TYPE) -> Unit): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, CONFIG_TYPE>> =
        ConfigReadersReqAndAlsoClosure(this, object : TypeHolder<CONFIG_TYPE>() {}.type, check)

inline fun <reified CONFIG_TYPE, R> Config.reqAndConvert(
        noinline convert: (CONFIG_TYPE) -> R
): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, R>> {
    val configType = object : TypeHolder<CONFIG_TYPE>() {}.type
    return ConfigReadersReqAndConvertClosure(this, configType, convert)
}

inline fun <reified CONFIG_TYPE> Config.opt(preread: Boolean = true): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, CONFIG_TYPE?>> =
        ConfigReadersOptClosure(preread, this, object : TypeHolder<CONFIG_TYPE>() {}.type)

inline fun <reified CONFIG_TYPE : Any> Config.optOr(
        default: CONFIG_TYPE,
        preread: Boolean = true
): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, CONFIG_TYPE>> {
    return ConfigReadersOptOrClosure(
            preread,
            this,
            default,
            object : TypeHolder<CONFIG_TYPE>() {}.type
    )
}


inline fun <reified CONFIG_TYPE> Config.optAndAlso(
        noinline check: (CONFIG_TYPE) -> Unit
): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, CONFIG_TYPE?>> =
        ConfigReadersOptAndAlsoClosure(this, object : TypeHolder<CONFIG_TYPE>() {}.type, check)

inline fun <reified CONFIG_TYPE, R> Config.optAndConvert(
        noinline convert: (CONFIG_TYPE) -> R
): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, R?>> {
    val configType = object : TypeHolder<CONFIG_TYPE>() {}.type
    return ConfigReadersOptAndConvertClosure(this, configType, convert)
}

inline fun <reified CONFIG_TYPE, R> Config.optAndConvertOr(
        defaultValue: R,
        noinline convert: (CONFIG_TYPE) -> R
): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, R>> {
    val configType = object : TypeHolder<CONFIG_TYPE>() {}.type
    return ConfigReadersOptAndConvertOrClosure(this, configType, defaultValue, convert)
}

/** Get a file path relative to the file, if the source is a file */
fun Config.getFilePath(configPath: String): Path {
    return this.getValue(configPath).getFilePath()
}

/** Gets a file path relative to the file, if the source is a file */
fun ConfigValue.getFilePath(): Path {
    // A non-string value fails this cast with ClassCastException, which read wraps into BadValue.
    val fnStr = unwrapped() as String
    val filename = this.origin().filename()
    val fn = if (filename != null) {
        // A relative path resolves against the defining file's folder, e.g. data/x from
        // /etc/app/app.conf gives /etc/app/data/x; Path.resolve returns an absolute path
        // unchanged.
        val configFolder = Path.of(filename).parent
        // parent is null when the filename has no directory part, so the path is then taken as
        // written.
        configFolder?.resolve(fnStr) ?: Path.of(fnStr)
    } else {
        Path.of(fnStr)
    }
    // normalize drops "." and folds "..", so ../x from /etc/app becomes /etc/x.
    return fn.normalize()
}

fun Config.getFilePathList(configPath: String): List<Path> {
    // The origin is that of the whole value, so every item resolves against one folder.
    val origin = this.getValue(configPath).origin()
    val files = getBraceExpandedStringList(configPath)
    val parentPath = origin.filename()?.let { Path.of(it).parent }
    return (if (parentPath != null) files.map { parentPath.resolve(it) } else files.map { Path.of(it) }).map { it.normalize() }
}

/** Reads a single string or array of
 * strings at configPath inside this Config, supporting
 * braceExpansionSyntax
 */
fun Config.getBraceExpandedStringList(configPath: String): List<String> {
    // Each list item is expanded in order and the results are concatenated, so one string may add
    // several entries.
    return if (getValue(configPath).valueType() == ConfigValueType.LIST) {
        val items = getStringList(configPath)
        val expanded = ArrayList<String>()
        items.forEach {
            expanded.addAll(braceExpandToSequence(it))
        }
        expanded
    } else {
        val str = getString(configPath)
        braceExpandToSequence(str).toList()
    }
}

/**
 * Handles items in a list that have the 'removal' syntax e.g `-` or `!`, used to 'undo' previous entries.
 *
 * E.g. [ "apple", "milk", "-apple", "worms"] -> [ "milk", "worms" ]
 */
fun Iterable<String>.applyItemRemovalsPrefixedWith(prefix: String): List<String> {
    // Entries are processed left to right, so a removal deletes only earlier matches: ["-apple",
    // "apple"] keeps apple.
    val result = ArrayList<String>()
    forEach {
        if (it.startsWith(prefix)) {
            val toRemove = it.removePrefix(prefix)
            // Every earlier equal entry is removed, not just the last one, and removing an absent
            // entry does nothing.
            result.removeIf { it == toRemove }
        } else {
            result.add(it)
        }
    }
    return result
}
