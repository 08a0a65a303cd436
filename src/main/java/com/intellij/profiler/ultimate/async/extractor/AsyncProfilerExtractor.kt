/*
 * On first use, copies the bundled Linux library for arm64 or x64 into a temp file and caches its
 * path; the value is null off Linux or when the resource is absent.
 */
package com.intellij.profiler.ultimate.async.extractor

import com.intellij.openapi.util.SystemInfo
import com.intellij.util.system.CpuArch
import java.io.File

object AsyncProfilerExtractor {
  val asyncProfilerInstance: String? by lazy {
    if (!SystemInfo.isLinux) return@lazy null
    javaClass.getResourceAsStream("/linux-${if (CpuArch.isArm64()) "arm64" else "x64"}/libasyncProfiler.so")?.use {
      File.createTempFile("libasyncProfiler", ".so").apply { writeBytes(it.readBytes()) }.path
    }
  }
}
