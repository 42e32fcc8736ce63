/*
 * Hashes text as UTF-8 with MD5 or SHA-1 and returns the digest as lowercase hex, two characters
 * per byte.
 */
package jp.sysavik.tracking.android.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * ハッシュ値ユーティリティ（16進数の小文字）
 */
public final class Crypto {

  private Crypto() {
  }

  public static String encryptMd5(String text) {
    return digest("MD5", text);
  }

  public static String encryptSha(String text) {
    return digest("SHA-1", text);
  }

  private static String digest(String algorithm, String text) {
    try {
      // text must not be null; a null value throws NullPointerException here.
      byte[] hash = MessageDigest.getInstance(algorithm).digest(text.getBytes(Charset.forName("UTF-8")));
      StringBuilder sb = new StringBuilder();
      for (byte b : hash) {
        // Masking with 0xff makes the byte unsigned, so a byte of -1 prints as ff and not as a
        // sign-extended value.
        sb.append(String.format("%02x", b & 0xff));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
