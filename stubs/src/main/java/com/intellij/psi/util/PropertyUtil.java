// Stand-in for the host IDE platform API.
package com.intellij.psi.util;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;

/** Bean properties: fields, getters ({@code getX()}, {@code isX()} returning boolean) and setters ({@code void setX(v)}). */
public final class PropertyUtil {
  private PropertyUtil() { }

  public static String getPropertyName(PsiMember member) {
    if (member instanceof PsiField) return ((PsiField)member).getName();
    if (member instanceof PsiMethod && (isSimplePropertyGetter((PsiMethod)member) || isSimplePropertySetter((PsiMethod)member))) {
      String name = ((PsiMethod)member).getName();
      return StringUtil.decapitalize(name.substring(name.startsWith("is") ? 2 : 3));
    }
    return null;
  }

  public static boolean isSimplePropertyGetter(PsiMethod method) {
    PsiType type = method.getReturnType();
    if (type == null || method.getParameterList().getParametersCount() != 0) return false;
    return hasPrefix(method.getName(), "get") || hasPrefix(method.getName(), "is") && type == PsiType.BOOLEAN;
  }

  public static boolean isSimplePropertySetter(PsiMethod method) {
    return method.getReturnType() == null && method.getParameterList().getParametersCount() == 1 && hasPrefix(method.getName(), "set");
  }

  private static boolean hasPrefix(String name, String prefix) {
    return name.length() > prefix.length() && name.startsWith(prefix) && Character.isUpperCase(name.charAt(prefix.length()));
  }
}
