/*
 * Holds the agent main-command choices and the abstract base for async-profiler configuration
 * states.
 */
package com.intellij.profiler.ultimate.async.configurations

import com.intellij.profiler.api.configurations.ProfilerConfigurationState

class AgentOptions {
  enum class MainCommand { Version }
}

abstract class AsyncProfilerConfigurationStateBase(name: String) : ProfilerConfigurationState(name)
