// Stand-in for the host IDE platform API.
package com.intellij.util.net;

/** The settings page of the IDE-wide proxy; named when that page is to be opened. */
public class HttpProxyConfigurable {
}
