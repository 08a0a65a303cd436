// Stand-in.
package com.intellij.idea

object AppMode {
  /**
   * Always false here, unlike on a remote development host.
   */
  fun isRemoteDevHost() = false
}
