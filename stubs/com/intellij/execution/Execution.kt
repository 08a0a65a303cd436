// Stand-in.
package com.intellij.execution

import com.intellij.execution.configurations.*
import com.intellij.execution.process.ProcessHandler

class ExecutionException(message: String) : Exception(message)

class Executor

interface CommonJavaRunConfigurationParameters

abstract class RunConfigurationExtension {
  /**
   * Defaults to true here, while IntelliJ makes extensions implement this check.
   */
  open fun isApplicableFor(configuration: RunConfigurationBase<*>) = true
  abstract fun isApplicableFor(runnerSettings: RunnerSettings?): Boolean
  abstract fun isEnabledFor(applicableConfiguration: RunConfigurationBase<*>, runnerSettings: RunnerSettings?): Boolean
  abstract fun updateJavaParameters(configuration: RunConfigurationBase<*>, params: JavaParameters, runnerSettings: RunnerSettings?, executor: Executor)
  abstract fun attachToProcess(configuration: RunConfigurationBase<*>, handler: ProcessHandler, runnerSettings: RunnerSettings?)
}
