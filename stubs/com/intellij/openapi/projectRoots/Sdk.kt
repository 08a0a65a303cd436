// Stand-in.
package com.intellij.openapi.projectRoots

/**
 * A plain class here, while IntelliJ defines Sdk as an interface.
 */
class Sdk(val name: String, val homePath: String?)

object ProjectJdkTable {
  val jdks = ArrayList<Sdk>()
  fun getInstance() = this
  fun findJdk(name: String) = jdks.find { it.name == name }
}
