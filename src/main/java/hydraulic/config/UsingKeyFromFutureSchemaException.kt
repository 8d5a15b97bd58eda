/*
 * Exception carrying a config key and the schema version that added it.
 */
package hydraulic.config

class UsingKeyFromFutureSchemaException(
    val newKey: String,
    val addedInVersion: Int
) : Exception()
