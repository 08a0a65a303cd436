// Stand-in.
package com.intellij.openapi.diagnostic

class Logger(name: String) : java.util.logging.Logger(name, null) {
  fun warn(message: String) = warning(message)
  fun error(message: String) = severe(message)
  companion object {
    fun getInstance(type: Class<*>) = Logger(type.name).apply { parent = getLogger("") }
  }
}

object FeatureUsageLogger {
  fun log(event: String, data: Map<String, Any>) = Logger.getInstance(javaClass).info("$event $data")
}
