/*
 * JUnit tests for the profile-on-run-to-cursor extension. Each test gets a fresh instance, and so
 * a fresh project and configuration. Global objects persist between tests: the enabled flag
 * (restored after each test), ProjectJdkTable, ShowSettingsUtil.shown and the extracted library
 * path.
 */
package com.intellij.profiler.ultimate.debug

import com.intellij.debugger.impl.GenericDebuggerRunnerSettings
import com.intellij.execution.*
import com.intellij.execution.configurations.*
import com.intellij.execution.process.*
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemProcessHandler
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.*
import com.intellij.openapi.projectRoots.*
import com.intellij.profiler.ultimate.async.*
import com.intellij.profiler.ultimate.async.extractor.AsyncProfilerExtractor
import com.intellij.profiler.ultimate.settings.JVMProfilerConfigurable
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*
import java.io.*
import kotlin.io.path.*

class ProfileOnRunToCursorTest {
  private val extension = IntelliJProfilerOnDebugExtension()
  private val settings = GenericDebuggerRunnerSettings()
  private val project = Project()
  private val configuration = ApplicationConfiguration(project, "Main")
  private val home = System.getProperty("java.home")
  private val state = ProfilerOnDebugConfigurationState()

  // Sets the project SDK home to jdk, given as a Path or String, and asks whether the
  // configuration would be profiled.
  private fun enabledWith(jdk: Any): Boolean {
    project.rootManager.projectSdk = Sdk("jdk", "$jdk")
    return extension.isEnabledFor(configuration, settings)
  }

  @AfterEach
  fun enable() {
    ProfileOnRunToCursorStateObserver.enabled = true
  }

  @Test
  fun decidesWhichLaunchesAreProfiled() {
    // The three homes have no release file, an OpenJ9 variant, and 32-bit x86, as SdkVersionUtil
    // parses them.
    for (release in listOf(null, "JVM_VARIANT=Openj9", "OS_ARCH=x86")) {
      val jdk = createTempDirectory()
      release?.let { jdk.resolve("release").writeText(it) }
      // The first check of a rejected JDK must also clear the global flag; a repeat check stays
      // rejected and leaves the flag on.
      assertFalse(enabledWith(jdk) || ProfileOnRunToCursorStateObserver.enabled)
      enable()
      assertFalse(enabledWith(jdk))
      assertTrue(ProfileOnRunToCursorStateObserver.enabled)
    }
    assertTrue(enabledWith(home))
    val jre = Sdk("jre", "/jre").also { ProjectJdkTable.jdks += it }
    // The asserts expect the alternative JRE to count only when it is enabled and found in
    // ProjectJdkTable; otherwise the project SDK is used.
    configuration.alternativeJrePath = "jre"
    assertEquals(home, getSdk(configuration)?.homePath)
    configuration.isAlternativeJrePathEnabled = true
    assertSame(jre, getSdk(configuration))
    configuration.alternativeJrePath = "other"
    assertEquals(home, getSdk(configuration)?.homePath)
  }

  @Test
  fun addsTheAgentOrWarnsWhenItIsGone() {
    val warnings = ArrayList<Notification>()
    project.messageBus.connect {}.subscribe(Notifications.TOPIC, Notifications { warnings += it })
    val params = JavaParameters()
    // Needs Linux and the bundled library. The cached path outlives deletion, so the bytes are
    // kept and restored afterwards.
    val library = File(AsyncProfilerExtractor.asyncProfilerInstance!!)
    val bytes = library.readBytes()
    // Pass one adds the agent; pass two, with the library gone, must add nothing and warn exactly
    // once.
    repeat(2) {
      extension.updateJavaParameters(configuration, params, settings, Executor())
      library.delete()
    }
    library.writeBytes(bytes)
    assertEquals(listOf("-agentpath:$library=version"), params.vmParametersList)
    val warning = warnings.single()
    assertTrue(warning.type == "sticky warning" && library.path in warning.content)
    assertEquals(listOf("Disable profiling on Run to Cursor", "Open settings"), warning.actions.map { it.text })
  }

  @Test
  fun profilesARunToCursor() {
    val output = ByteArrayOutputStream()
    val stdout = System.out
    // Both Start and Notification.notify print to stdout, which is where the saved path appears.
    System.setOut(PrintStream(output))
    example.main(arrayOf())
    System.setOut(stdout)
    // Reads the profile at the first "saved to" path in the output; it must mention the workload's
    // hot function.
    assertTrue("busyWork" in File(Regex("saved to (\\S+)").find("$output")!!.groupValues[1]).readText())
  }

  @Test
  fun attachSkipsExternalHandlersRefusesOthersAndMarks32BitJvms() {
    val agent = AgentConfiguration("agent")
    // An external-system handler is accepted without error; any other non-OS handler throws
    // ExecutionException.
    extension.attachToProcess(state, agent, configuration, ExternalSystemProcessHandler())
    assertThrows<ExecutionException> { extension.attachToProcess(state, agent, configuration, object : ProcessHandler() {}) }
    assertTrue(enabledWith(home))
    // Output announcing a 32-bit platform must mark this JDK, so home stays rejected even after
    // the flag is re-enabled.
    val handler = OSProcessHandler(ProcessBuilder("echo", "libasyncProfiler: 32-bit platform").start())
    extension.attachToProcess(state, agent, configuration, handler)
    // join waits for the handler's reader thread, so the line has been delivered before the check.
    handler.startNotify().join()
    enable()
    assertFalse(enabledWith(home))
  }

  @Test
  fun validatesAgentPath() {
    // An existing file passes. A missing path yields an error whose fixAction opens
    // JVMProfilerConfigurable with the state's node selected.
    assertNull(validateAgentPath(createTempFile().toString(), project, state))
    val error = validateAgentPath("/no/agent", project, state)!!
    assertEquals("The profiler agent is not found at /no/agent", error.userFriendlyMessage)
    error.fixAction(project)
    assertEquals(state.name, (ShowSettingsUtil.shown as JVMProfilerConfigurable).component!!.selectionPath.lastPathComponent.toString())
  }

  @Test
  fun disableActionSwitchesProfilingOff() {
    // The action is found through plugin.xml; performing it clears the flag, so isApplicableFor
    // then fails.
    ActionManager.getInstance().getAction("profiler.DisableProfileOnRunToCursor")!!.actionPerformed()
    assertFalse(extension.isApplicableFor(settings))
  }
}
