// Stand-in.
package com.intellij.openapi.project

import com.intellij.debugger.DebuggerManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.*
import java.lang.reflect.Proxy

class Project {
  val messageBus = MessageBus()
  val rootManager = ProjectRootManager()
  val debuggerManager = DebuggerManager()
}

typealias Topic<L> = Class<L>

class MessageBus {
  private val subscriptions = ArrayList<Triple<Disposable, Topic<*>, Any?>>()
  fun connect(parent: Disposable) = Connection().also { Disposer.register(parent, it) }
  fun <L> syncPublisher(topic: Topic<L>) = Proxy.newProxyInstance(topic.classLoader, arrayOf(topic)) { _, method, args ->
    subscriptions.filter { it.second == topic }.forEach { method.invoke(it.third, *args.orEmpty()) }
  } as L
  inner class Connection : Disposable {
    fun <L> subscribe(topic: Topic<L>, handler: L) = subscriptions.add(Triple(this, topic, handler))
    override fun dispose() {
      subscriptions.removeIf { it.first == this }
    }
  }
}

class Notification(val content: String, val type: String, val actions: List<AnAction> = emptyList()) {
  /**
   * Also prints the type and content to stdout, which the platform's notify does not.
   */
  fun notify(project: Project) {
    println("$type: $content")
    project.messageBus.syncPublisher(Notifications.TOPIC).notify(this)
  }
}

fun interface Notifications {
  fun notify(notification: Notification)
  companion object {
    val TOPIC = Notifications::class.java
  }
}

abstract class DumbAwareAction(text: String) : AnAction(text) {
  companion object {
    fun create(text: String, perform: () -> Unit) = object : DumbAwareAction(text) {
      override fun actionPerformed() = perform()
    }
  }
}
