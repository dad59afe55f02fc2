// Stand-in for the host IDE platform API.
package com.intellij.openapi.util.text;

import java.util.ArrayList;
import java.util.List;

public final class StringUtil {
  private StringUtil() { }

  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  public static boolean isEmptyOrSpaces(String s) {
    return s == null || s.trim().isEmpty();
  }

  public static String nullize(String s, boolean nullizeSpaces) {
    return (nullizeSpaces ? isEmptyOrSpaces(s) : isEmpty(s)) ? null : s;
  }

  public static String notNullize(String s) {
    return s == null ? "" : s;
  }

  public static String decapitalize(String s) {
    if (isEmpty(s) || Character.isLowerCase(s.charAt(0))) return s;
    if (s.length() > 1 && Character.isUpperCase(s.charAt(1))) return s;
    return Character.toLowerCase(s.charAt(0)) + s.substring(1);
  }

  /** Parts between separators, without empty parts. */
  public static List<String> split(String s, String separator) {
    List<String> result = new ArrayList<>();
    int start = 0;
    while (true) {
      int end = s.indexOf(separator, start);
      String part = end < 0 ? s.substring(start) : s.substring(start, end);
      if (!part.isEmpty()) result.add(part);
      if (end < 0) return result;
      start = end + separator.length();
    }
  }

  public static String unquoteString(String s, char quotationChar) {
    if (s.length() >= 2 && s.charAt(0) == quotationChar && s.charAt(s.length() - 1) == quotationChar) {
      return s.substring(1, s.length() - 1);
    }
    return s;
  }

  public static String stripQuotesAroundValue(String s) {
    int start = 0;
    int end = s.length();
    if (start < end && (s.charAt(start) == '"' || s.charAt(start) == '\'')) start++;
    if (end > start && (s.charAt(end - 1) == '"' || s.charAt(end - 1) == '\'')) end--;
    return s.substring(start, end);
  }
}
