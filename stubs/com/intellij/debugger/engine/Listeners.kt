// Stand-in.
package com.intellij.debugger.engine

/**
 * Unlike IntelliJ's interface, these methods take no arguments and have no default bodies.
 */
interface DebugProcessListener {
  fun paused()
  fun processDetached()
}

interface DebuggerActionListener {
  fun runToCursor()
  companion object {
    val TOPIC = DebuggerActionListener::class.java
  }
}
