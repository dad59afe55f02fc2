// Stand-in for the host IDE platform API.
package com.intellij.util.xml.converters;

import com.intellij.openapi.util.text.StringUtil;

public final class QuotedValueConverter {
  private QuotedValueConverter() { }

  /** The text without the single or double quotes around it, if it has them. */
  public static String unquote(String text) {
    if (text == null || text.isEmpty() || (text.charAt(0) != '"' && text.charAt(0) != '\'')) return text;
    return StringUtil.unquoteString(text, text.charAt(0));
  }
}
