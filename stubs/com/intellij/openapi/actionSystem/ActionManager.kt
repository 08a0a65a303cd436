// Stand-in.
package com.intellij.openapi.actionSystem

abstract class AnAction(val text: String) {
  abstract fun actionPerformed()
}

object ActionManager {
  private val actions by lazy { loadPluginClasses("action", "class").toMap() }
  fun getInstance() = this
  fun getAction(id: String) = actions[id] as AnAction?
}

/**
 * Unlike IntelliJ's XML parsing, this regex only finds tags where the optional id comes directly
 * before the class attribute.
 */
fun loadPluginClasses(tag: String, classAttribute: String) = Regex("<$tag (id=\"(.*?)\" )?$classAttribute=\"(.*?)\"")
  .findAll(ActionManager.javaClass.getResource("/META-INF/plugin.xml")!!.readText())
  .map { it.groupValues[2] to Class.forName(it.groupValues[3]).getDeclaredConstructor().newInstance() }.toList()
