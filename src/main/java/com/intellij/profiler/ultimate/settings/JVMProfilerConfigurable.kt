/*
 * A settings page whose tree shows one node, named after the Profile on Run to Cursor state.
 * selectNodeInTree selects the first row carrying a given state's name, or nothing if no row
 * matches.
 */
package com.intellij.profiler.ultimate.settings

import com.intellij.openapi.options.Configurable
import com.intellij.profiler.api.configurations.ProfilerConfigurationState
import com.intellij.profiler.ultimate.debug.ProfilerOnDebugConfigurationState
import javax.swing.JTree

class JVMProfilerConfigurable : Configurable {
  /**
   * Null until createComponent runs.
   */
  var component: ProfilerConfigurationsTree? = null

  override fun createComponent() = ProfilerConfigurationsTree().also { component = it }
}

class ProfilerConfigurationsTree : JTree(arrayOf(ProfilerOnDebugConfigurationState().name)) {
  fun selectNodeInTree(state: ProfilerConfigurationState) {
    (0 until rowCount).find { getPathForRow(it).lastPathComponent.toString() == state.name }?.let(::setSelectionRow)
  }
}
