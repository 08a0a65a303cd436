// Stand-in.
package com.intellij.openapi.projectRoots.impl

import com.intellij.util.system.CpuArch
import org.jetbrains.jps.model.java.JdkVersionDetector.*
import org.jetbrains.jps.model.java.JdkVersionDetector.Variant.*
import java.io.File

object SdkVersionUtil {
  fun getJdkVersionInfo(homePath: String): JdkVersionInfo? {
    val release = File(homePath, "release").takeIf { it.isFile }?.readLines() ?: return null
    val value = { key: String -> release.find { it.startsWith("$key=") }.orEmpty().substringAfter('=').trim('"') }
    val variant = when {
      "Semeru" in value("IMPLEMENTOR_VERSION") -> Semeru
      "IBM" in value("IMPLEMENTOR") -> IBM
      value("JVM_VARIANT") == "Openj9" -> AdoptOpenJdk_J9
      else -> Unknown
    }
    // This stub leaves out the JDK version that IntelliJ's detected info carries.
    return JdkVersionInfo(variant, CpuArch.fromString(value("OS_ARCH")))
  }
}
