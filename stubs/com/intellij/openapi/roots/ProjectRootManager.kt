// Stand-in.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk

class ProjectRootManager {
  var projectSdk: Sdk? = null
  companion object {
    fun getInstance(project: Project) = project.rootManager
  }
}
