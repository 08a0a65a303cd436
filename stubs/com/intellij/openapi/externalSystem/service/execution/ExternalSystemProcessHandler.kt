// Stand-in.
package com.intellij.openapi.externalSystem.service.execution

import com.intellij.execution.process.ProcessHandler

/**
 * Takes no constructor arguments, unlike IntelliJ's handler, which takes the task and an execution
 * name.
 */
class ExternalSystemProcessHandler : ProcessHandler()
