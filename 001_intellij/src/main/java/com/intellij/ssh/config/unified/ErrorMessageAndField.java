package com.intellij.ssh.config.unified;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A validation error: the message and the credentials field to highlight (null when no single
 * field is to blame).
 */
public final class ErrorMessageAndField {
  /**
   * Public, and holds the same message as getErrorMessage.
   */
  public final @NotNull @Nls String first;
  private final @Nullable Field myField;

  public ErrorMessageAndField(@NotNull @Nls String errorMessage, @Nullable Field field) {
    first = errorMessage;
    myField = field;
  }

  public @NotNull @Nls String getErrorMessage() {
    return first;
  }

  public @Nullable Field getField() {
    return myField;
  }

  /**
   * The fields a validation error can point at.
   */
  public enum Field {HOST, PORT, USERNAME, PRIVATE_KEY}
}
