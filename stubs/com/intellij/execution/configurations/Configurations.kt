// Stand-in.
package com.intellij.execution.configurations

import com.intellij.execution.CommonJavaRunConfigurationParameters
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

abstract class RunConfigurationBase<S>(val project: Project) {
  private val userData = HashMap<Key<*>, Any?>()
  fun <T> getUserData(key: Key<T>) = userData[key] as T?
  fun <T> putUserData(key: Key<T>, value: T?) = userData.put(key, value)
}

interface ConfigurationWithAlternativeJre {
  val isAlternativeJrePathEnabled: Boolean
  val alternativeJrePath: String?
}

interface TargetEnvironmentAwareRunProfile {
  val defaultTargetName: String?
}

class ApplicationConfiguration(project: Project, val mainClassName: String) : RunConfigurationBase<Any>(project),
  CommonJavaRunConfigurationParameters, ConfigurationWithAlternativeJre, TargetEnvironmentAwareRunProfile {
  override var isAlternativeJrePathEnabled = false
  override var alternativeJrePath: String? = null
  override var defaultTargetName: String? = null
}

class JavaParameters {
  /**
   * A plain string list here, while IntelliJ returns a ParametersList object with its own methods
   * for adding and parsing parameters.
   */
  val vmParametersList = ArrayList<String>()
}

interface RunnerSettings
