/*
 * Enables profiling during Java debug sessions by reusing the async agent base with a version-only
 * startup command. Eligibility is decided per run configuration from its SDK's home path, vendor
 * variant and architecture, and the verdict is cached on the configuration, keyed by JDK home. A
 * rejection logs a reason, reports the architecture to usage statistics and switches recording off
 * through ProfileOnRunToCursorStateObserver. Otherwise attachToProcess connects an
 * AsyncProfilerProcess to debugger events and watches process output for the agent's 32-bit
 * message, which triggers the same rejection. Setup failures become a sticky warning instead of
 * aborting the debug launch.
 */
package com.intellij.profiler.ultimate.debug

import com.intellij.debugger.DebuggerManager
import com.intellij.debugger.engine.DebuggerActionListener
import com.intellij.debugger.impl.GenericDebuggerRunnerSettings
import com.intellij.execution.CommonJavaRunConfigurationParameters
import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.idea.AppMode
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemProcessHandler
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.projectRoots.impl.SdkVersionUtil
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.removeUserData
import com.intellij.openapi.util.SystemInfo
import com.intellij.profiler.ProfilerManager
import com.intellij.profiler.WithFixAction
import com.intellij.profiler.WithUserFriendlyMessage
import com.intellij.profiler.api.configurations.ProfilerConfigurationState
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.async.AgentConfiguration
import com.intellij.profiler.ultimate.async.AsyncProfilerConfigurationExtensionBase
import com.intellij.profiler.ultimate.async.AsyncProfilerProcess
import com.intellij.profiler.ultimate.async.configurations.AgentOptions
import com.intellij.profiler.ultimate.async.configurations.AsyncProfilerConfigurationStateBase
import com.intellij.profiler.ultimate.async.extractor.AsyncProfilerExtractor
import com.intellij.profiler.ultimate.async.doCreateProfilerCommunicator
import com.intellij.profiler.ultimate.async.getSdk
import com.intellij.profiler.ultimate.async.isOpenJ9
import com.intellij.profiler.ultimate.async.willRunOnTarget
import com.intellij.util.system.CpuArch

internal class IntelliJProfilerOnDebugExtension : AsyncProfilerConfigurationExtensionBase() {
  /**
   * Each reason carries the text logged when profiling is turned off; UnsupportedArchitecture also
   * keeps the detected architecture for statistics.
   */
  private sealed class UnsupportedJvmReason(val logMessage: String) {
    object CantDetect : UnsupportedJvmReason("Couldn't detect configuration JDK architecture")
    object HomeNotFound : UnsupportedJvmReason("Couldn't detect configuration JDK")
    object OpenJ9 : UnsupportedJvmReason("Profiling with OpenJ9 is not supported")

    class UnsupportedArchitecture(val cpuArch: CpuArch) : UnsupportedJvmReason("Unsupported configuration JDK architecture: $cpuArch")

    object X86OnWindowsArm : UnsupportedJvmReason("X86 JDKs in compatibility mode are not supported on Windows on ARM")

    fun log() {
      Logger.getInstance(IntelliJProfilerOnDebugExtension::class.java)
        .warn("$logMessage; disabling profiling to prevent possible debug sessions crashes")
    }
  }

  override fun isApplicableFor(runnerSettings: RunnerSettings?): Boolean {
    // Global checks that need no configuration: not a remote development host, feature enabled,
    // agent extracted and a debugger runner.
    return !AppMode.isRemoteDevHost() &&
           ProfileOnRunToCursorStateObserver.getInstance().enabled &&
           AsyncProfilerExtractor.asyncProfilerInstance != null &&
           runnerSettings is GenericDebuggerRunnerSettings
  }

  override fun isEnabledFor(applicableConfiguration: RunConfigurationBase<*>, runnerSettings: RunnerSettings?): Boolean {
    // The JDK inspection comes last in the && chain, so it runs only for local Java configurations
    // under a debugger runner.
    return ProfileOnRunToCursorStateObserver.getInstance().enabled &&
           runnerSettings is GenericDebuggerRunnerSettings &&
           isApplicableFor(applicableConfiguration) &&
           applicableConfiguration is CommonJavaRunConfigurationParameters &&
           !applicableConfiguration.willRunOnTarget() &&
           isSupportedJdk(applicableConfiguration)
  }

  private fun isSupportedJdk(configuration: RunConfigurationBase<*>): Boolean {
    val sdk = getSdk(configuration)

    val jdkHome = sdk?.homePath
    // The cached pair is (JDK home, verdict). A hit is reused only while the configuration still
    // resolves to the same home; otherwise the entry is dropped and detection runs again, e.g.
    // after the alternative JRE changes.
    configuration.getUserData(JVM_IS_SUPPORTED_KEY)?.let { (cachedJdkHome, isSupported) ->
      if (cachedJdkHome == jdkHome) {
        return isSupported
      }
      configuration.removeUserData(JVM_IS_SUPPORTED_KEY)
    }

    // A null SDK or a null or empty home path is rejected before any version detection.
    if (sdk == null || jdkHome.isNullOrEmpty()) {
      return unsupportedJdk(configuration, sdk, UnsupportedJvmReason.HomeNotFound)
    }

    // A null result leaves the variant and architecture unknown, so profiling is refused.
    val jdkVersionInfo = SdkVersionUtil.getJdkVersionInfo(jdkHome)
    if (jdkVersionInfo == null) {
      return unsupportedJdk(configuration, sdk, UnsupportedJvmReason.CantDetect)
    }

    if (isOpenJ9(jdkVersionInfo)) {
      return unsupportedJdk(configuration, sdk, UnsupportedJvmReason.OpenJ9)
    }

    return when (jdkVersionInfo.arch) {
      CpuArch.X86_64,
      CpuArch.ARM64 -> {
        // On Windows running on ARM64, an X86_64 JDK is rejected. An ARM64 JDK there, or X86_64 on
        // any other OS, passes.
        if (SystemInfo.isWindows && CpuArch.isArm64() && jdkVersionInfo.arch == CpuArch.X86_64) {
          return unsupportedJdk(configuration, sdk, UnsupportedJvmReason.X86OnWindowsArm)
        }
        Logger.getInstance(IntelliJProfilerOnDebugExtension::class.java)
          .info("Detected JDK with a 64-bit architecture '${jdkVersionInfo.arch}'. Profiling will be turned on.")
        supportedJdk(configuration, jdkHome)
      }

      else -> unsupportedJdk(configuration, sdk, UnsupportedJvmReason.UnsupportedArchitecture(jdkVersionInfo.arch))
    }
  }

  /**
   * Always returns false, so callers can return its result directly; it caches the negative
   * verdict under the SDK's home, or an empty string when there is no SDK.
   */
  private fun unsupportedJdk(configuration: RunConfigurationBase<*>, jdk: Sdk?, reason: UnsupportedJvmReason): Boolean {
    reason.log()
    configuration.putUserData(JVM_IS_SUPPORTED_KEY, (jdk?.homePath ?: "") to false)
    // The detected architecture for UnsupportedArchitecture, X86_64 for the Windows-on-ARM case,
    // and UNKNOWN for a missing home, an undetectable version or OpenJ9.
    val cpuArch = when (reason) {
      is UnsupportedJvmReason.UnsupportedArchitecture -> reason.cpuArch
      UnsupportedJvmReason.X86OnWindowsArm -> CpuArch.X86_64
      else -> CpuArch.UNKNOWN
    }
    ProfilerUsageTriggerCollector.logAutoDisableProfileDuringRunToCursor(configuration.project, cpuArch)
    // Recording is turned off through the shared observer, not only for this configuration.
    ProfileOnRunToCursorStateObserver.getInstance().disableRecording()
    return false
  }

  private fun supportedJdk(configuration: RunConfigurationBase<*>, jdkHome: String): Boolean {
    configuration.putUserData(JVM_IS_SUPPORTED_KEY, jdkHome to true)

    return true
  }

  override fun getSettings(executor: Executor): AsyncProfilerConfigurationStateBase {
    // A new state object on every call; the executor is not consulted.
    return ProfilerOnDebugConfigurationState()
  }

  override fun <T : RunConfigurationBase<*>> doUpdateJavaParameters(
    configuration: T,
    settings: AsyncProfilerConfigurationStateBase,
    params: JavaParameters,
  ) {
    // Any Throwable from agent validation is caught and shown as a notification, so the debug
    // session still starts. When validation fails, no -agentpath option or launch entry was
    // recorded, so the later attach does nothing.
    try {
      super.doUpdateJavaParameters(configuration, settings, params)
    } catch (t: Throwable) {
      configuration.project.showNotification(t)
    }
  }

  private fun Project.showNotification(throwable: Throwable) {
    // Prefers the exception's user-facing message; a null message falls back to the generic
    // unknown-reason text below.
    val message = when (throwable) {
      is WithUserFriendlyMessage -> throwable.userFriendlyMessage
      else -> throwable.message
    }

    // The disable action is always offered; exceptions implementing WithFixAction add a second
    // action that runs their fix on this project.
    val actions = buildList {
      add(ActionManager.getInstance().getAction("profiler.DisableProfileOnRunToCursor") as DumbAwareAction)

      if (throwable is WithFixAction) {
        add(DumbAwareAction.create(throwable.fixActionName) {
          throwable.fixAction(this@showNotification)
        })
      }
    }

    ProfilerManager.showStickyWarning(profilerMessage("action.profiler.profileOnRunToCursor.cant.start.message", message ?: profilerMessage("profiler.cant.attach.unknown.reason")), this, actions)
  }

  override fun attachToProcess(
    profilerConfigurationState: ProfilerConfigurationState,
    profilerParameters: AgentConfiguration,
    runConfiguration: RunConfigurationBase<*>,
    handler: ProcessHandler,
  ) {
    // External-system handlers are skipped; the attach path needs an OSProcessHandler to get the
    // process pid.
    if (handler is ExternalSystemProcessHandler) {
      return
    } else if (handler is OSProcessHandler) {
      val communicator = doCreateProfilerCommunicator(runConfiguration, handler)
      // The current time becomes the start timestamp used in the dump file name.
      val profilerProcess = AsyncProfilerProcess(runConfiguration.project, communicator, profilerConfigurationState, profilerParameters, System.currentTimeMillis())
      val listener = ProfileOnRunToCursorListener(profilerProcess)
      handler.addProcessListener(object : ProcessListener {
        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
          // the agent reports a 32-bit JVM it cannot be loaded into
          if (event.text.containsInfoAboutIncorrectArchitecture()) {
            // This also caches false under the configuration's SDK home, so later launches on the
            // same JDK are refused by the isSupportedJdk cache.
            unsupportedJdk(runConfiguration, getSdk(runConfiguration), UnsupportedJvmReason.UnsupportedArchitecture(CpuArch.X86))
          }
        }
      })
      // The same listener is registered as a debug process listener for this handler and on the
      // DebuggerActionListener topic.
      DebuggerManager.getInstance(runConfiguration.project).addDebugProcessListener(handler, listener)
      // The connection has profilerProcess as its Disposable parent, so disposing the profiler
      // process ends this subscription.
      runConfiguration.project.messageBus.connect(profilerProcess).subscribe(DebuggerActionListener.TOPIC, listener)
    } else {
      // Any other handler type is logged as an error and fails the launch with an
      // ExecutionException.
      Logger.getInstance(IntelliJProfilerOnDebugExtension::class.java).error("unexpected process handler: '${handler}'")
      throw ExecutionException(profilerMessage("profiler.exception.cant.start"))
    }
  }

  private fun String.containsInfoAboutIncorrectArchitecture(): Boolean {
    // Both fragments must appear in the same output event's text, so a message split across two
    // events does not match.
    return contains("32-bit platform") && contains("libasyncProfiler")
  }

  /**
   * The cached pair is written by supportedJdk and unsupportedJdk and read by isSupportedJdk.
   */
  private val JVM_IS_SUPPORTED_KEY = Key.create<Pair<String, Boolean>>("JvmIsSupportedToProfileOnDebug")

  /**
   * The launch-time -agentpath option carries only the version command; AsyncProfilerProcess.start
   * and stop send their own commands through the attach API.
   */
  override fun getMainCommand(): AgentOptions.MainCommand = AgentOptions.MainCommand.Version
}
