// Stand-in.
package com.intellij.debugger

import com.intellij.debugger.engine.DebugProcessListener
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.project.Project

class DebuggerManager {
  val listeners = HashMap<ProcessHandler, MutableList<DebugProcessListener>>()
  /**
   * This stub only records the listener for each handler and raises no debugger events, unlike
   * IntelliJ's manager.
   */
  fun addDebugProcessListener(handler: ProcessHandler, listener: DebugProcessListener) = listeners.getOrPut(handler, ::ArrayList).add(listener)
  companion object {
    fun getInstance(project: Project) = project.debuggerManager
  }
}
