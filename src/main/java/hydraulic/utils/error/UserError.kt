package hydraulic.utils.error

/**
 * A mistake the user can fix, such as a bad or missing config value. Its message is meant to be shown to the user.
 */
class UserError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    companion object {
        /** Throws a [UserError] with [message] if [condition] is false. */
        fun verify(condition: Boolean, message: String) {
            if (!condition) throw UserError(message)
        }
    }
}
