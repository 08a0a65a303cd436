// Stand-in.
package com.intellij.debugger.impl

import com.intellij.execution.configurations.RunnerSettings

/**
 * Empty here, unlike IntelliJ's class, which holds the debug port and transport settings.
 */
class GenericDebuggerRunnerSettings : RunnerSettings
