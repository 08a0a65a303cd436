/*
 * Loads the async profiler native agent into a launched JVM, then drives it over the attach API.
 * Subclasses supply the settings, the agent's startup command and the work to do once a process
 * exists. doUpdateJavaParameters validates the extracted agent path and adds an -agentpath option.
 * It also stores the settings and agent on the run configuration, and attachToProcess takes that
 * entry back out for the subclass. The entry is removed when read, so each parameter update leads
 * to at most one attach.
 */
package com.intellij.profiler.ultimate.async

import com.intellij.execution.*
import com.intellij.execution.configurations.*
import com.intellij.execution.configurations.ConfigurationWithAlternativeJre
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.process.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.projectRoots.impl.SdkVersionUtil
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.*
import com.intellij.profiler.MisConfiguredException
import com.intellij.profiler.validateLocalPath
import com.intellij.profiler.api.configurations.ProfilerConfigurationState
import com.intellij.profiler.ultimate.async.configurations.*
import com.intellij.profiler.ultimate.async.extractor.AsyncProfilerExtractor
import com.intellij.profiler.ultimate.settings.JVMProfilerConfigurable
import com.sun.tools.attach.VirtualMachine
import org.jetbrains.jps.model.java.JdkVersionDetector
import java.io.File

abstract class AsyncProfilerConfigurationExtensionBase : RunConfigurationExtension() {
  abstract fun getSettings(executor: Executor): AsyncProfilerConfigurationStateBase

  abstract fun getMainCommand(): AgentOptions.MainCommand

  abstract fun attachToProcess(
    profilerConfigurationState: ProfilerConfigurationState,
    profilerParameters: AgentConfiguration,
    runConfiguration: RunConfigurationBase<*>,
    handler: ProcessHandler,
  )

  override fun updateJavaParameters(configuration: RunConfigurationBase<*>, params: JavaParameters, runnerSettings: RunnerSettings?, executor: Executor) =
    doUpdateJavaParameters(configuration, getSettings(executor), params)

  open fun <T : RunConfigurationBase<*>> doUpdateJavaParameters(configuration: T, settings: AsyncProfilerConfigurationStateBase, params: JavaParameters) {
    val agentPath = AsyncProfilerExtractor.asyncProfilerInstance!!
    // A MisConfiguredException is thrown before anything is added to params, so a bad path leaves
    // both the command line and the stored launch entry untouched.
    validateAgentPath(agentPath, configuration.project, settings)?.let { throw it }
    // The main command name is lowercased into the agent options; for a command named Version the
    // option reads -agentpath:<path>=version.
    params.vmParametersList += "-agentpath:$agentPath=${getMainCommand().name.lowercase()}"
    configuration.putUserData(LAUNCH_KEY, settings to AgentConfiguration(agentPath))
  }

  override fun attachToProcess(configuration: RunConfigurationBase<*>, handler: ProcessHandler, runnerSettings: RunnerSettings?) {
    // removeUserData returns and clears the entry in one step; if no parameter update came before
    // this call, nothing is attached.
    configuration.removeUserData(LAUNCH_KEY)?.let { (state, agent) -> attachToProcess(state, agent, configuration, handler) }
  }
}

private val LAUNCH_KEY = Key.create<Pair<AsyncProfilerConfigurationStateBase, AgentConfiguration>>("AsyncProfilerLaunch")

/**
 * True only for target-aware configurations that name a default target; anything else counts as a
 * local run.
 */
internal fun RunConfigurationBase<*>.willRunOnTarget() = (this as? TargetEnvironmentAwareRunProfile)?.defaultTargetName != null

class AgentConfiguration(val agentPath: String)

/**
 * Returns a function that attaches to the process by its pid and loads the agent library with the
 * given command string. The finally block detaches even when loading fails.
 */
internal fun doCreateProfilerCommunicator(configuration: RunConfigurationBase<*>, handler: OSProcessHandler) = { library: String, command: String ->
  VirtualMachine.attach(handler.process.pid().toString()).run {
    try {
      loadAgentPath(library, command)
    } finally {
      detach()
    }
  }
}

class AsyncProfilerProcess(
  val project: Project,
  private val communicator: (String, String) -> Unit,
  state: ProfilerConfigurationState,
  private val agent: AgentConfiguration,
  private val startTime: Long,
) : Disposable {
  fun start() = communicator(agent.agentPath, "start")

  /**
   * The temp file name carries startTime, e.g. profile-42-<random>.collapsed; the agent is told to
   * stop and write into it, and the File is returned.
   */
  fun stop() = File.createTempFile("profile-$startTime-", ".collapsed").also { communicator(agent.agentPath, "stop,file=$it") }

  override fun dispose() {}
}

internal fun validateAgentPath(path: String, project: Project, state: ProfilerConfigurationState): MisConfiguredException? {
  return validateLocalPath(path, "profiler agent", project, JVMProfilerConfigurable::class.java) {
    (it as? JVMProfilerConfigurable)?.component?.selectNodeInTree(state)
  }
}

private fun isOpenJ9(configuration: RunConfigurationBase<*>): Boolean {
  val jdkHome = getSdk(configuration)?.homePath
  val version = jdkHome?.let { SdkVersionUtil.getJdkVersionInfo(it) }

  return (version != null && isOpenJ9(version))
}

/**
 * Prefers the alternative JRE when it is enabled and its path resolves in the JDK table; if it is
 * disabled, unset or unresolved, falls back to the project SDK, which may itself be null.
 */
internal fun getSdk(configuration: RunConfigurationBase<*>): Sdk? {
  return (configuration as? ConfigurationWithAlternativeJre)?.takeIf { it.isAlternativeJrePathEnabled }?.let {
    it.alternativeJrePath?.let { alternativeJrePath ->
      ProjectJdkTable.getInstance().findJdk(alternativeJrePath)
    }
  } ?: ProjectRootManager.getInstance(configuration.project).projectSdk
}

/**
 * Only the AdoptOpenJdk_J9, Semeru and IBM variants count as OpenJ9; every other variant returns
 * false.
 */
internal fun isOpenJ9(jdkVersion: JdkVersionDetector.JdkVersionInfo): Boolean {
  return listOf(
    JdkVersionDetector.Variant.AdoptOpenJdk_J9,
    JdkVersionDetector.Variant.Semeru,
    JdkVersionDetector.Variant.IBM,
  ).contains(jdkVersion.variant)
}
