/*
 * Plays the IDE's part for one profiled run of the example workload in a child JVM. If the
 * extension accepts the run, it adds VM options before launch and attaches afterwards. Simulated
 * debugger events then follow: run to cursor after one second, a pause one second later, and
 * detach once the child is killed. Child output and notifications are printed to standard output.
 */
package example

import com.intellij.debugger.engine.DebuggerActionListener
import com.intellij.debugger.impl.GenericDebuggerRunnerSettings
import com.intellij.execution.*
import com.intellij.execution.configurations.*
import com.intellij.execution.process.OSProcessHandler
import com.intellij.openapi.actionSystem.loadPluginClasses
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk

fun main(args: Array<String>) {
  val home = System.getProperty("java.home")
  val project = Project()
  // args[0] only sets the SDK that the extension checks; the child always runs java from
  // java.home.
  project.rootManager.projectSdk = Sdk("JDK", args.getOrElse(0) { home })
  val extension = loadPluginClasses("runConfigurationExtension", "implementation")[0].second as RunConfigurationExtension
  val configuration = ApplicationConfiguration(project, "example.WorkloadKt")
  val settings = GenericDebuggerRunnerSettings()
  val params = JavaParameters()
  val profiled = extension.isApplicableFor(settings) && extension.isEnabledFor(configuration, settings)
  if (profiled) extension.updateJavaParameters(configuration, params, settings, Executor())
  val command = listOf("$home/bin/java") + params.vmParametersList + listOf("-cp", System.getProperty("java.class.path"), configuration.mainClassName)
  val handler = OSProcessHandler(ProcessBuilder(command).redirectErrorStream(true).start())
  if (profiled) extension.attachToProcess(configuration, handler, settings)
  handler.addProcessListener { event, _ -> println(event.text) }
  handler.startNotify()
  Thread.sleep(1000)
  project.messageBus.syncPublisher(DebuggerActionListener.TOPIC).runToCursor()
  Thread.sleep(1000)
  // These are the listeners the extension registered for this handler, or an empty list if it
  // registered none.
  val listeners = project.debuggerManager.listeners[handler].orEmpty()
  listeners.forEach { it.paused() }
  handler.process.destroy()
  listeners.forEach { it.processDetached() }
}
