// Stand-in for the host IDE platform API.
package com.intellij.remote;

import org.jetbrains.annotations.Nullable;

public class PresentableId {
  private final String myId;

  public PresentableId(@Nullable String id) {
    myId = id;
  }

  public @Nullable String getId() {
    return myId;
  }
}
