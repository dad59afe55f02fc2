package com.intellij.ssh.config.unified;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A validation error: the message and the credentials field to highlight (null when no single
 * field is to blame).
 */
public final class ErrorMessageAndField {
  public final @NotNull @Nls String first;
  public final @Nullable Field second;

  public ErrorMessageAndField(@NotNull @Nls String errorMessage, @Nullable Field field) {
    first = errorMessage;
    second = field;
  }

  public @NotNull @Nls String getErrorMessage() {
    return first;
  }

  public @Nullable Field getField() {
    return second;
  }

  @Override
  public String toString() {
    return second == null ? first : second + ": " + first;
  }

  public enum Field {HOST, PORT, USERNAME, PRIVATE_KEY}
}
