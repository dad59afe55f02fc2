// Stand-in for the host IDE platform API.
package com.intellij.openapi.module;

public interface ModuleComponent {
}
