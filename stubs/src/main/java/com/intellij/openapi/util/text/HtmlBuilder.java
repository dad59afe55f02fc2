// Stand-in for the host IDE platform API.
package com.intellij.openapi.util.text;

public final class HtmlBuilder {
  private final StringBuilder html = new StringBuilder();

  /** Appends the text with HTML special characters escaped. */
  public HtmlBuilder append(String text) {
    html.append(String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    return this;
  }

  public HtmlBuilder br() {
    html.append("<br/>");
    return this;
  }

  public HtmlBuilder wrapWithHtmlBody() {
    HtmlBuilder result = new HtmlBuilder();
    result.html.append("<html><body>").append(html).append("</body></html>");
    return result;
  }

  @Override
  public String toString() {
    return html.toString();
  }
}
