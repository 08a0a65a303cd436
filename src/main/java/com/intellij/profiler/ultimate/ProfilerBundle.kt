/*
 * Looks the key up in messages.ProfilerBundle and fills its MessageFormat placeholders with
 * params; a missing key throws MissingResourceException.
 */
package com.intellij.profiler.ultimate

import java.text.MessageFormat
import java.util.ResourceBundle

fun profilerMessage(key: String, vararg params: Any): String =
  MessageFormat.format(ResourceBundle.getBundle("messages.ProfilerBundle").getString(key), *params)
