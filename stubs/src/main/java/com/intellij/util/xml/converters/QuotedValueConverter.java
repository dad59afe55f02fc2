// Stand-in for the host IDE platform API.
package com.intellij.util.xml.converters;

public final class QuotedValueConverter {
  private QuotedValueConverter() { }

  /** The text without the single or double quotes around it, if it has them. */
  public static String unquote(String text) {
    if (text != null && text.length() > 1 && (text.charAt(0) == '"' || text.charAt(0) == '\'') && text.charAt(text.length() - 1) == text.charAt(0)) {
      return text.substring(1, text.length() - 1);
    }
    return text;
  }
}
