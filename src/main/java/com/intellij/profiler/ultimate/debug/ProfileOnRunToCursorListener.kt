/*
 * Profiles the stretch from a run-to-cursor action to the next pause. A process-wide flag, on by
 * default and cleared by the disable action, decides whether runs are profiled. The listener
 * starts the profiler on runToCursor, stops it on paused and posts the result of stop() as a
 * notification, then disposes it when the process detaches.
 */
package com.intellij.profiler.ultimate.debug

import com.intellij.debugger.engine.*
import com.intellij.openapi.project.*
import com.intellij.openapi.util.Disposer
import com.intellij.profiler.ultimate.async.AsyncProfilerProcess
import com.intellij.profiler.ultimate.async.configurations.AsyncProfilerConfigurationStateBase
import com.intellij.profiler.ultimate.profilerMessage

internal object ProfileOnRunToCursorStateObserver {
  var enabled = true

  fun getInstance() = this

  fun disableRecording() {
    enabled = false
  }
}

internal class ProfilerOnDebugConfigurationState : AsyncProfilerConfigurationStateBase("Profile on Run to Cursor")

internal class DisableProfileOnRunToCursorAction : DumbAwareAction(profilerMessage("action.profiler.DisableProfileOnRunToCursor.text")) {
  override fun actionPerformed() = ProfileOnRunToCursorStateObserver.disableRecording()
}

internal class ProfileOnRunToCursorListener(private val profilerProcess: AsyncProfilerProcess) : DebugProcessListener, DebuggerActionListener {
  private var profiling = false

  override fun runToCursor() {
    // The flag is read once per run, so clearing it mid-run still lets paused stop and report that
    // run.
    profiling = ProfileOnRunToCursorStateObserver.enabled
    if (profiling) profilerProcess.start()
  }

  override fun paused() {
    if (profiling) {
      profiling = false
      Notification(profilerMessage("profiler.run.to.cursor.saved", profilerProcess.stop()), "information").notify(profilerProcess.project)
    }
  }

  override fun processDetached() = Disposer.dispose(profilerProcess)
}
