package dev.hydraulic.progress.api

/**
 * How far a task has got: [done] of [total] units, or an indeterminate report when [total] is null.
 */
class ProgressReport private constructor(val description: String, val done: Long, val total: Long?) {
    /** Receives progress reports. */
    interface Tracker {
        fun report(progress: ProgressReport)
    }

    /** Something that reports its progress to a [Tracker]. */
    interface Trackable {
        fun trackProgressWith(tracker: Tracker): Trackable
    }

    companion object {
        fun create(description: String, done: Long, total: Long) = ProgressReport(description, done, total)

        fun createIndeterminate(description: String) = ProgressReport(description, 0, null)
    }
}
