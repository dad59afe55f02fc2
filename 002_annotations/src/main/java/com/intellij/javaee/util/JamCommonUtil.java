package com.intellij.javaee.util;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLiteralExpression;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class JamCommonUtil {
  private JamCommonUtil() {
  }

  /**
   * The constant a literal attribute value stands for; null for anything else.
   */
  @Nullable
  public static Object computeMemberValue(@Nullable PsiElement value) {
    // Only literals count, so a true literal gives Boolean.TRUE, while a reference such as Kind.B,
    // a class literal or a nested annotation gives null.
    return value instanceof PsiLiteralExpression ? ((PsiLiteralExpression)value).getValue() : null;
  }

  /**
   * The class followed by its superclasses, nearest first.
   */
  public static List<PsiClass> getSuperClassList(PsiClass psiClass) {
    final List<PsiClass> result = new ArrayList<PsiClass>();
    // A null psiClass gives an empty list.
    for (PsiClass aClass = psiClass; aClass != null; aClass = aClass.getSuperClass()) {
      result.add(aClass);
    }
    return result;
  }
}
