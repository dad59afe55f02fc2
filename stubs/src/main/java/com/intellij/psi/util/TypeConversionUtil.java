// Stand-in for the host IDE platform API.
package com.intellij.psi.util;

import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiType;

public final class TypeConversionUtil {
  private TypeConversionUtil() { }

  public static boolean isPrimitiveAndNotNull(PsiType type) {
    return type instanceof PsiPrimitiveType;
  }
}
