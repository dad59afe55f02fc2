// Stand-in for the host IDE platform API.
package com.intellij.openapi.diagnostic;

/** Marks exceptions that steer control flow and should not be logged. */
public interface ControlFlowException {
}
