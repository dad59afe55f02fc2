// Stand-in for the host IDE platform API.
package com.intellij.remote;

public enum AuthType {
  PASSWORD, KEY_PAIR, OPEN_SSH
}
