// Stand-in.
package com.intellij.util.system

enum class CpuArch {
  X86, X86_64, ARM64, UNKNOWN;
  companion object {
    val CURRENT = fromString(System.getProperty("os.arch"))
    fun isArm64() = CURRENT == ARM64
    fun fromString(arch: String) = when (arch) {
      "x86_64", "amd64" -> X86_64
      "aarch64" -> ARM64
      "x86", "i386" -> X86
      else -> UNKNOWN
    }
  }
}
