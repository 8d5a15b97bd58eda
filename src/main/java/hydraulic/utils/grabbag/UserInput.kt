package hydraulic.utils.grabbag

import hydraulic.utils.error.UserError
import java.net.URI

/** Checks values that the user wrote. */
object UserInput {
    /** The URI of the absolute URL in [text]; throws a [UserError] if it is not one. */
    fun url(text: String): URI =
        runCatching { URI(text.trim()).also { it.toURL() } }.getOrNull()
            ?: throw UserError("'$text' is not a valid URL.")
}
