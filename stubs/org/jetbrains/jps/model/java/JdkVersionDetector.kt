// Stand-in.
package org.jetbrains.jps.model.java

import com.intellij.util.system.CpuArch

class JdkVersionDetector {
  enum class Variant { AdoptOpenJdk_J9, Semeru, IBM, Unknown }
  /**
   * Has no version, unlike the platform's JdkVersionInfo.
   */
  class JdkVersionInfo(val variant: Variant, val arch: CpuArch)
}
