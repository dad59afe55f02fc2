// Stand-in for the host IDE platform API.
package com.intellij.util.net;

/** The IDE-wide proxy settings. */
public class HttpConfigurable {
  private static final HttpConfigurable INSTANCE = new HttpConfigurable();

  public boolean USE_HTTP_PROXY;
  public boolean PROXY_TYPE_IS_SOCKS;
  public String PROXY_HOST = "";
  public int PROXY_PORT = 80;
  public boolean PROXY_AUTHENTICATION;
  /**
   * These are plain fields here; the platform keeps proxy credentials in its credential store.
   */
  private String myProxyLogin;
  private String myProxyPassword;

  public static HttpConfigurable getInstance() {
    return INSTANCE;
  }

  public String getProxyLogin() {
    return myProxyLogin;
  }

  public void setProxyLogin(String login) {
    myProxyLogin = login;
  }

  public String getPlainProxyPassword() {
    return myProxyPassword;
  }

  public void setPlainProxyPassword(String password) {
    myProxyPassword = password;
  }
}
