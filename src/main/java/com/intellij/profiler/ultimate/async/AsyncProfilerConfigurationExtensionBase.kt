package com.intellij.profiler.ultimate.async

import com.intellij.execution.configurations.ConfigurationWithAlternativeJre
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.projectRoots.impl.SdkVersionUtil
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.profiler.MisConfiguredException
import com.intellij.profiler.validateLocalPath
import com.intellij.profiler.api.configurations.ProfilerConfigurationState
import com.intellij.profiler.ultimate.settings.JVMProfilerConfigurable
import org.jetbrains.jps.model.java.JdkVersionDetector

internal fun validateAgentPath(path: String, project: Project, state: ProfilerConfigurationState): MisConfiguredException? {
  return validateLocalPath(path, "profiler agent", project, JVMProfilerConfigurable::class.java) {
    (it as? JVMProfilerConfigurable)?.component?.selectNodeInTree(state)
  }
}

/**
 * Returns false when there is no SDK, no home path, or no readable version info.
 */
private fun isOpenJ9(configuration: RunConfigurationBase<*>): Boolean {
  val jdkHome = getSdk(configuration)?.homePath
  val version = jdkHome?.let { SdkVersionUtil.getJdkVersionInfo(it) }

  return (version != null && isOpenJ9(version))
}

internal fun getSdk(configuration: RunConfigurationBase<*>): Sdk? {
  // The alternative JRE is used only when it is enabled and its path names a JDK in the JDK table.
  // An unset or unknown path falls back to the project SDK.
  val sdk = (configuration as? ConfigurationWithAlternativeJre)?.takeIf { it.isAlternativeJrePathEnabled }?.let {
    it.alternativeJrePath?.let { alternativeJrePath ->
      ProjectJdkTable.getInstance().findJdk(alternativeJrePath)
    }
  } ?: ProjectRootManager.getInstance(configuration.project).projectSdk
  return sdk
}

/**
 * Only these three variants count as OpenJ9. Any other variant is treated as a supported VM.
 */
internal fun isOpenJ9(jdkVersion: JdkVersionDetector.JdkVersionInfo): Boolean {
  return listOf(
    JdkVersionDetector.Variant.AdoptOpenJdk_J9,
    JdkVersionDetector.Variant.Semeru,
    JdkVersionDetector.Variant.IBM,
  ).contains(jdkVersion.variant)
}
