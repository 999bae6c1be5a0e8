package unnamed;

import multime.MultiME;

/**
 * Text helpers of the messenger. Charsets of decode: 1 UTF-8, 2 UCS-2BE, others the local 8-bit one
 * (ISO-8859-1). Decoded texts end at their first 0 byte.
 */
public final class StringUtil {

  static {
    MultiME.classLoaded("StringUtil");
  }

  public static boolean isEmpty(String text) {
    return text == null || text.length() == 0;
  }

  /** Trimmed, never null. */
  public static String normalize(String text) {
    return text == null ? "" : text.trim();
  }

  /** Received text: line ends become \n, other control characters are dropped. */
  public static String sanitize(String text) {
    if (text == null) {
      return "";
    }
    StringBuffer out = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\r') {
        // A CR that is followed by LF is skipped, so the pair becomes one \n; a lone CR becomes
        // \n. "a\r\nb" gives "a\nb".
        if (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
          continue;
        }
        c = '\n';
      }
      if (c >= ' ' || c == '\n' || c == '\t') {
        out.append(c);
      }
    }
    return out.toString();
  }

  /** Text to send: line ends become \r\n. */
  public static String clean(String text) {
    // Sanitizing first keeps an incoming "\r\n" from turning into "\r\r\n": "a\r\nb" goes to
    // "a\nb", then back to "a\r\nb".
    String plain = sanitize(text);
    StringBuffer out = new StringBuffer();
    for (int i = 0; i < plain.length(); i++) {
      if (plain.charAt(i) == '\n') {
        out.append('\r');
      }
      out.append(plain.charAt(i));
    }
    return out.toString();
  }

  /** UTF-8 text of length bytes at offset. */
  public static String readString(byte[] bytes, int offset, int length) {
    return decode(bytes, offset, length, (byte) 1);
  }

  public static String decode(byte[] bytes, int offset, int length, byte charset) {
    if (charset == 2) {
      StringBuffer out = new StringBuffer();
      // Reads big-endian pairs. An odd last byte is ignored, and a 0 character ends the text.
      for (int i = offset; i + 1 < offset + length; i += 2) {
        char c = (char) ((bytes[i] & 0xFF) << 8 | bytes[i + 1] & 0xFF);
        if (c == 0) {
          break;
        }
        out.append(c);
      }
      return out.toString();
    }
    // For the byte charsets the text ends at the first 0 byte or at offset + length.
    int end = offset;
    while (end < offset + length && bytes[end] != 0) {
      end++;
    }
    if (charset == 1) {
      try {
        return new String(bytes, offset, end - offset, "UTF-8");
      } catch (java.io.UnsupportedEncodingException e) {
      }
    }
    // Also reached for UTF-8 when the platform lacks it; each byte becomes the character of that
    // value.
    char[] chars = new char[end - offset];
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char) (bytes[offset + i] & 0xFF);
    }
    return new String(chars);
  }

  /** UTF-8 when the bytes are valid UTF-8, else the local charset. */
  public static String decodeAll(byte[] bytes) {
    for (int i = 0; i < bytes.length; i++) {
      int b = bytes[i] & 0xFF;
      // Lead bytes C2-DF need one continuation byte and E0-EF two. 80-C1 and F0 and up count as
      // not UTF-8, so four-byte sequences fall back too. A lone E9 fails.
      int more = b < 0x80 ? 0 : b >= 0xC2 && b < 0xE0 ? 1 : b >= 0xE0 && b < 0xF0 ? 2 : -1;
      for (int k = 0; k < more; k++) {
        if (++i >= bytes.length || (bytes[i] & 0xC0) != 0x80) {
          more = -1;
        }
      }
      if (more < 0) {
        // Charset 3 stands for the local 8-bit charset here.
        return decode(bytes, 0, bytes.length, (byte) 3);
      }
    }
    return decode(bytes, 0, bytes.length, (byte) 1);
  }

  /** UTF-8 bytes, or local 8-bit bytes ('?' for what it cannot hold). */
  public static byte[] encodeBytes(String text, boolean utf8) {
    if (utf8) {
      return toBytes(text);
    }
    text = text == null ? "" : text;
    byte[] bytes = new byte[text.length()];
    for (int i = 0; i < bytes.length; i++) {
      char c = text.charAt(i);
      // Characters above 255 become '?'.
      bytes[i] = (byte) (c < 256 ? c : '?');
    }
    return bytes;
  }

  /** UCS-2BE. */
  public static byte[] encodeUcs2(String text) {
    byte[] bytes = new byte[text.length() * 2];
    for (int i = 0; i < text.length(); i++) {
      // High byte first: 'A' (0x0041) gives 00 41.
      bytes[2 * i] = (byte) (text.charAt(i) >> 8);
      bytes[2 * i + 1] = (byte) text.charAt(i);
    }
    return bytes;
  }

  /** UTF-8; null gives no bytes. */
  public static byte[] toBytes(String text) {
    try {
      return text == null ? new byte[0] : text.getBytes("UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      // Without UTF-8 support the local 8-bit bytes are used instead.
      return encodeBytes(text, false);
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("StringUtil");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
