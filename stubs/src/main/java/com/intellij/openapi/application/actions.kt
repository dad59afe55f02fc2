// Stand-in for the host IDE platform API.
package com.intellij.openapi.application

fun invokeLater(modalityState: ModalityState? = null, runnable: () -> Unit) {
  ApplicationManager.getApplication().invokeLater(runnable, modalityState ?: ModalityState.defaultModalityState())
}

fun <T> invokeAndWaitIfNeeded(modalityState: ModalityState? = null, runnable: () -> T): T {
  val app = ApplicationManager.getApplication()
  var result: Result<T>? = null
  app.invokeAndWait({ result = runCatching(runnable) }, modalityState ?: ModalityState.defaultModalityState())
  return result!!.getOrThrow()
}
