/*
 * Base for named profiler configuration states; the settings tree labels its nodes by this name.
 */
package com.intellij.profiler.api.configurations

open class ProfilerConfigurationState(val name: String)
