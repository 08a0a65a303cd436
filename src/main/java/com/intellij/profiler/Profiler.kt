/*
 * Shared error and warning helpers for profiler setup. A misconfiguration is an exception that
 * carries a user-facing message and a named fixAction, which runs a stored lambda on a project.
 * validateLocalPath returns such an exception, without throwing it, when the path is not a regular
 * file. Its fixAction opens the given settings page and passes it to select.
 */
package com.intellij.profiler

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.options.*
import com.intellij.openapi.project.*
import com.intellij.profiler.ultimate.profilerMessage
import java.io.File

interface WithUserFriendlyMessage {
  val userFriendlyMessage: String
}

interface WithFixAction {
  val fixActionName: String

  fun fixAction(project: Project)
}

class MisConfiguredException(override val userFriendlyMessage: String, override val fixActionName: String, private val fix: (Project) -> Unit) :
  Exception(userFriendlyMessage), WithUserFriendlyMessage, WithFixAction {
  override fun fixAction(project: Project) = fix(project)
}

fun validateLocalPath(path: String, name: String, project: Project, configurable: Class<out Configurable>, select: (Configurable) -> Unit) =
  if (File(path).isFile) null
  else MisConfiguredException(profilerMessage("profiler.path.not.found", name, path), profilerMessage("profiler.open.settings")) {
    ShowSettingsUtil.showSettingsDialog(project, configurable, select)
  }

object ProfilerManager {
  fun showStickyWarning(message: String, project: Project, actions: List<AnAction>) = Notification(message, "sticky warning", actions).notify(project)
}
