// Stand-in for the host IDE platform API.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

inline fun <reified T : Any> service(): T {
  val serviceClass = T::class.java
  return ApplicationManager.getApplication().getService(serviceClass)
         ?: throw IllegalStateException("Cannot find service ${serviceClass.name}")
}
