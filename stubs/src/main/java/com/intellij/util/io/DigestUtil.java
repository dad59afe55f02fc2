// Stand-in for the host IDE platform API.
package com.intellij.util.io;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class DigestUtil {
  private DigestUtil() { }

  public static MessageDigest sha1() {
    try {
      return MessageDigest.getInstance("SHA-1");
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The digest of what was fed to it, as lower-case hex. */
  public static String digestToHash(MessageDigest digest) {
    return HexFormat.of().formatHex(digest.digest());
  }
}
