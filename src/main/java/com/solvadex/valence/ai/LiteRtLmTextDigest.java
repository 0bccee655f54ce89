package com.solvadex.valence.ai;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class LiteRtLmTextDigest {
  // Diagnostics get a content-free fingerprint (first 16 hex chars of SHA-256)
  // plus char count, so the same string can be matched across lines without
  // the content itself reaching logcat.
  static final int HEX_CHARS = 16;

  private LiteRtLmTextDigest() {}

  static String sha16(String s) {
    // "null" is not hex, so it cannot collide with the digest of any real string.
    if (s == null) {
      return "null";
    }
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest(s.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder(HEX_CHARS);
      // Each byte gives two lowercase digits, high nibble first. 16 chars therefore use 8 of
      // SHA-256's 32 bytes; for example byte 0x3a gives "3a".
      for (int i = 0; hex.length() < HEX_CHARS; i++) {
        hex.append(Character.forDigit((hash[i] >> 4) & 0xf, 16));
        hex.append(Character.forDigit(hash[i] & 0xf, 16));
      }
      return hex.toString();
    } catch (Exception e) {
      // Diagnostics never throw; "err" marks a digest failure.
      return "err";
    }
  }

  static String field(String name, String value) {
    return name + "_sha=" + sha16(value) + " " + name + "_chars="
        + (value == null ? 0 : value.length());
  }
}
