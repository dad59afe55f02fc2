// Stand-in for the host IDE platform API.
package com.intellij.troubleshooting;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

/** A block of the troubleshooting report; the host asks every registered one. */
public interface TroubleInfoCollector {
  ExtensionPointName<TroubleInfoCollector> EP_SETTINGS = ExtensionPointName.create("com.intellij.troubleInfoCollector");

  String collectInfo(Project project);
}
