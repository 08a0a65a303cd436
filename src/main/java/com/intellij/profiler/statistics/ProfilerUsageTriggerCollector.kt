/*
 * Logs one usage event, with the CPU architecture as its only data, when profiling on run to
 * cursor is switched off automatically.
 */
package com.intellij.profiler.statistics

import com.intellij.openapi.diagnostic.FeatureUsageLogger
import com.intellij.openapi.project.Project
import com.intellij.util.system.CpuArch

object ProfilerUsageTriggerCollector {
  fun logAutoDisableProfileDuringRunToCursor(project: Project, arch: CpuArch) =
    FeatureUsageLogger.log("auto.disable.profile.during.run.to.cursor", mapOf("arch" to arch))
}
