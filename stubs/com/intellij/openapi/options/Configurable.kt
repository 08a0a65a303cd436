// Stand-in.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project
import javax.swing.*

interface Configurable {
  fun createComponent(): JComponent
}

object ShowSettingsUtil {
  var shown: Configurable? = null
  fun showSettingsDialog(project: Project, type: Class<out Configurable>, select: (Configurable) -> Unit) {
    val configurable = type.getDeclaredConstructor().newInstance().also { shown = it }
    val component = configurable.createComponent()
    select(configurable)
    // Nothing is shown when headless; the platform opens its settings dialog.
    if (!java.awt.GraphicsEnvironment.isHeadless()) JFrame(type.simpleName).apply { add(component); pack(); isVisible = true }
  }
}
