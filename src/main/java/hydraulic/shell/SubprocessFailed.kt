package hydraulic.shell

/** A command that could not be started ([exitCode] null) or that exited with a non-zero [exitCode]. */
class SubprocessFailed(val command: String, val exitCode: Int?, val stderr: String, cause: Throwable? = null) : Exception(
    (if (exitCode == null) "Command '$command' could not be started: ${cause?.message}"
    else "Command '$command' failed with exit code $exitCode") + if (stderr.isBlank()) "" else "\n${stderr.trim()}",
    cause
)
