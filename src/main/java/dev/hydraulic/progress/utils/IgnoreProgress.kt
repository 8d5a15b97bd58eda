package dev.hydraulic.progress.utils

import dev.hydraulic.progress.api.ProgressReport

/** A tracker that drops the reports it is given. */
object IgnoreProgress : ProgressReport.Tracker {
    override fun report(progress: ProgressReport) {}
}
