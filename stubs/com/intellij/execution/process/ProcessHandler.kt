// Stand-in.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import kotlin.concurrent.thread

abstract class ProcessHandler {
  protected val listeners = ArrayList<ProcessListener>()
  fun addProcessListener(listener: ProcessListener) = listeners.add(listener)
}

class OSProcessHandler(val process: Process) : ProcessHandler() {
  /**
   * Returns the reader thread here; the platform's startNotify returns nothing.
   */
  fun startNotify() = thread { process.inputStream.bufferedReader().forEachLine { line -> listeners.forEach { it.onTextAvailable(ProcessEvent(line), Key<String>()) } } }
}

class ProcessEvent(val text: String)

fun interface ProcessListener {
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>)
}
