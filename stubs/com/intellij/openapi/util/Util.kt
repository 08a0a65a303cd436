// Stand-in.
package com.intellij.openapi.util

import com.intellij.execution.configurations.RunConfigurationBase

fun interface Disposable {
  fun dispose()
}

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()
  fun register(parent: Disposable, child: Disposable) = children.getOrPut(parent, ::ArrayList).add(child)
  fun dispose(disposable: Disposable) {
    children.remove(disposable)?.forEach(::dispose)
    disposable.dispose()
  }
}

class Key<T> {
  companion object {
    /**
     * Ignores the name here; the platform's Key keeps it for toString.
     */
    fun <T> create(name: String) = Key<T>()
  }
}

fun <T> RunConfigurationBase<*>.removeUserData(key: Key<T>) = getUserData(key).also { putUserData(key, null) }

object SystemInfo {
  private val os = System.getProperty("os.name")
  val isWindows = os.startsWith("Windows")
  val isLinux = os.startsWith("Linux")
}
