package unnamed;

import multime.MultiME;

public class Config {
  static {
    MultiME.classLoaded("Config");
  }

  public static String locale;
  // The start level asked of the engine (AppContext.startAt); a negative one ends the program.
  public static int level;
  public static int launchCount;
  public static int options;
  // Font codes of the program's labels, by label id.
  public static byte[] labels = new byte[256];

  // "debug" as a system property or JAD attribute turns the debug mode on.
  public static boolean isDebug() {
    // Only the exact text "true" turns it on.
    return "true".equals(System.getProperty("debug"));
  }

  // Reads the saved browser options from the record store "config".
  public static void load() {
    // Layout, in order: launchCount and options (BE32 each), five Settings bytes, then a
    // modified-UTF version string. save must write the same order.
    byte[] data = readRecord("config");
    if (data == null) {
      return;
    }
    try {
      java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
      launchCount = in.readInt();
      options = in.readInt();
      Settings.fontSize = in.readByte();
      Settings.imageMode = in.readByte();
      Settings.fullscreenMode = in.readByte();
      Settings.zoomLevel = in.readByte();
      Settings.footerMode = in.readByte();
      AppContext.lastVersion = in.readUTF();
    } catch (java.io.IOException e) {
    }
  }

  public static void save() {
    try {
      java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
      java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
      out.writeInt(launchCount);
      out.writeInt(options);
      out.writeByte(Settings.fontSize);
      out.writeByte(Settings.imageMode);
      out.writeByte(Settings.fullscreenMode);
      out.writeByte(Settings.zoomLevel);
      out.writeByte(Settings.footerMode);
      out.writeUTF(AppInfo.id);
      writeRecord("config", bytes.toByteArray());
    } catch (java.io.IOException e) {
    }
  }

  public static byte[] readRecord(String name) {
    javax.microedition.rms.RecordStore store = null;
    try {
      store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
      // Only record 1 is used. It returns null when the store is missing (not created on read) or
      // empty.
      return store.getNumRecords() > 0 ? store.getRecord(1) : null;
    } catch (Exception e) {
      return null;
    } finally {
      closeStore(store);
    }
  }

  public static void writeRecord(String name, byte[] data) {
    javax.microedition.rms.RecordStore store = null;
    try {
      store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
      // The first write adds record 1, and later writes overwrite it.
      if (store.getNumRecords() > 0) {
        store.setRecord(1, data, 0, data.length);
      } else {
        store.addRecord(data, 0, data.length);
      }
    } catch (Exception e) {
    } finally {
      closeStore(store);
    }
  }

  private static void closeStore(javax.microedition.rms.RecordStore store) {
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }

  // The instance is a growing byte builder for packet bodies. Widths: writeInt is BE16, writeShort
  // LE16, writeLong BE32 (low 32 bits), writeUnsigned LE32.
  private byte[] packetBytes = new byte[64];
  private int packetSize;

  public final void writeByte(int value) {
    // Doubles when full. For example, 64 bytes grow to 128 and then to 256. The start size is
    // never 0, so doubling always makes room.
    if (packetSize == packetBytes.length) {
      byte[] grown = new byte[packetSize * 2];
      System.arraycopy(packetBytes, 0, grown, 0, packetSize);
      packetBytes = grown;
    }
    packetBytes[packetSize++] = (byte) value;
  }

  public final void writeBytes(byte[] bytes) {
    writeBytes(bytes, 0, bytes.length);
  }

  public final void writeBytes(byte[] bytes, int offset, int length) {
    for (int i = 0; i < length; i++) {
      writeByte(bytes[offset + i]);
    }
  }

  public final void writeInt(int value) {
    // For example, 0x1234 is written as 12 34.
    writeByte(value >> 8);
    writeByte(value);
  }

  public final void writeShort(int value) {
    writeByte(value);
    writeByte(value >> 8);
  }

  public final void writeLong(long value) {
    // Writes the low 32 bits big-endian. For example, 1 is written as 00 00 00 01.
    writeInt((int) (value >> 16));
    writeInt((int) value);
  }

  public final void writeUnsigned(long value) {
    writeShort((int) value);
    // For example, 0x11223344 is written as 44 33 22 11.
    writeShort((int) (value >> 16));
  }

  /** A TLV: BE16 type, BE16 length, value (none when null). */
  public final void writeField(int type, byte[] value) {
    writeInt(type);
    writeInt(value == null ? 0 : value.length);
    if (value != null) {
      writeBytes(value);
    }
  }

  public final void writeIntField(int type, int value) {
    writeInt(type);
    writeInt(2);
    writeInt(value);
  }

  /** A meta string TLV, its type given byte-swapped: LE16 length, then LE16 n+1, the bytes and a 0. */
  public final void writeShortField(int type, byte[] value) {
    writeInt(type);
    // The outer length counts the inner LE16, the bytes and the closing 0. For example, "ab" is
    // written as 05 00 03 00 61 62 00 after the type.
    writeShort(value.length + 3);
    writeShort(value.length + 1);
    writeBytes(value);
    writeByte(0);
  }

  /** The same meta string TLV with its type in natural order (written LE); null is empty. */
  public final void writeStringField(int type, String value) {
    // Swaps the two type bytes, so writeInt puts them little-endian. For example, type 0x0102 is
    // written as 02 01.
    writeShortField((type & 0xFF) << 8 | type >> 8 & 0xFF, StringUtil.toBytes(value));
  }

  /** u8 length and UTF-8 bytes. */
  public final void writeString(String value) {
    byte[] bytes = StringUtil.toBytes(value);
    // Only the low 8 bits of the length are written, so callers must keep the string under 256
    // bytes.
    writeByte(bytes.length);
    writeBytes(bytes);
  }

  /** BE16 length and UTF-8 bytes. */
  public final void writeShortString(String value) {
    byte[] bytes = StringUtil.toBytes(value);
    writeInt(bytes.length);
    writeBytes(bytes);
  }

  public final byte[] toBytes() {
    byte[] bytes = new byte[packetSize];
    System.arraycopy(packetBytes, 0, bytes, 0, packetSize);
    return bytes;
  }

  public static void putShort(byte[] bytes, int offset, int value) {
    putWord(bytes, offset, value, true);
  }

  public static void putWord(byte[] bytes, int offset, int value, boolean bigEndian) {
    // For example, 0x1234 is written as 12 34 big-endian and as 34 12 little-endian.
    bytes[offset + (bigEndian ? 0 : 1)] = (byte) (value >> 8);
    bytes[offset + (bigEndian ? 1 : 0)] = (byte) value;
  }

  /** LE32. */
  public static void putLong(byte[] bytes, int offset, long value) {
    putWord(bytes, offset, (int) value, false);
    putWord(bytes, offset + 2, (int) (value >> 16), false);
  }

  public static int readByte(byte[] bytes, int offset) {
    return bytes[offset] & 0xFF;
  }

  /** BE16, unsigned. */
  public static int readShort(byte[] bytes, int offset) {
    return (bytes[offset] & 0xFF) << 8 | bytes[offset + 1] & 0xFF;
  }

  /** 16 bits in the given order, signed. */
  public static int readWord(byte[] bytes, int offset, boolean bigEndian) {
    return bigEndian ? (short) readShort(bytes, offset) : (short) (bytes[offset + 1] << 8 | bytes[offset] & 0xFF);
  }

  /** BE32, unsigned. */
  public static long readDword(byte[] bytes, int offset) {
    return (long) readShort(bytes, offset) << 16 | readShort(bytes, offset + 2);
  }

  /** 32 bits in the given order, unsigned. */
  public static long readInt32(byte[] bytes, int offset, boolean bigEndian) {
    if (bigEndian) {
      return readDword(bytes, offset);
    }
    // The word at offset+2 is the high half. For example, 78 56 34 12 reads as 0x12345678.
    return (long) (readWord(bytes, offset + 2, false) & 0xFFFF) << 16 | readWord(bytes, offset, false) & 0xFFFF;
  }

  /** The value of the TLV at offset (BE16 type, BE16 length). */
  public static byte[] readTlv(byte[] bytes, int offset) {
    // The value starts after the 4-byte header. For example, 00 05 00 02 AA BB yields AA BB.
    byte[] value = new byte[readShort(bytes, offset + 2)];
    System.arraycopy(bytes, offset + 4, value, 0, value.length);
    return value;
  }

  public static java.io.DataInputStream streamOf(byte[] bytes) {
    return new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes));
  }

  /** LE16, unsigned. */
  public static int readInt(java.io.DataInputStream in) throws java.io.IOException {
    int low = in.readUnsignedByte();
    return in.readUnsignedByte() << 8 | low;
  }

  /** LE16 length (counting the closing 0), the bytes, the 0. */
  public static String readString(java.io.DataInputStream in) throws java.io.IOException {
    // The closing 0 is read along with the bytes, since the length counts it.
    byte[] bytes = new byte[readInt(in)];
    in.readFully(bytes);
    return StringUtil.readString(bytes, 0, bytes.length);
  }

  public static String[] split(String text, char separator) {
    return text == null ? new String[0] : TextUtil.split(text, separator);
  }

  public static int parseIntOr(String text, int fallback) {
    try {
      return Integer.parseInt(text.trim());
    } catch (Exception e) {
      return fallback;
    }
  }

  public static long toLong(Object value, long fallback) {
    try {
      return Long.parseLong(value.toString().trim());
    } catch (Exception e) {
      return fallback;
    }
  }

  /** A UTC date. */
  public static java.util.Date makeDate(int year, int month, int day, int hour, int minute) {
    java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
    // Starting from 0 clears the seconds and milliseconds. MONTH is 0-based in Calendar, so month
    // is taken 1-based.
    c.setTime(new java.util.Date(0L));
    c.set(java.util.Calendar.YEAR, year);
    c.set(java.util.Calendar.MONTH, month - 1);
    c.set(java.util.Calendar.DAY_OF_MONTH, day);
    c.set(java.util.Calendar.HOUR_OF_DAY, hour);
    c.set(java.util.Calendar.MINUTE, minute);
    return c.getTime();
  }

  /** Seconds since 1970. */
  public static long toTimestamp(java.util.Date date) {
    return date.getTime() / 1000L;
  }

  /** A BE32 count of seconds since 1970. */
  public static java.util.Date decodeDate(byte[] bytes) {
    return new java.util.Date(readDword(bytes, 0) * 1000L);
  }

  /** Seconds since 1970, shifted into the phone's time zone when local. */
  public static long currentTime(boolean local) {
    long now = System.currentTimeMillis();
    // getRawOffset excludes daylight saving, so summer time is not added.
    return (local ? now + java.util.TimeZone.getDefault().getRawOffset() : now) / 1000L;
  }

  /** Replaces the HTML entities &lt; &gt; &amp; &quot; &apos; &nbsp; and &#n; / &#xn;. */
  public static String unescape(String text) {
    StringBuffer out = new StringBuffer();
    String[] names = { "lt", "gt", "amp", "quot", "apos", "nbsp" };
    String chars = "<>&\"' ";
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      int end = text.indexOf(';', i);
      // The name between '&' and ';' must be 1 to 8 characters. Otherwise, or when it is unknown,
      // '&' stays as text.
      if (c == '&' && end > i + 1 && end < i + 10) {
        String name = text.substring(i + 1, end);
        int code = -1;
        for (int k = 0; k < names.length; k++) {
          if (names[k].equals(name)) {
            code = chars.charAt(k);
          }
        }
        // For example, "&#65;" and "&#x41;" both give code 65.
        if (name.startsWith("#x") || name.startsWith("#X")) {
          code = parseHex(name.substring(2));
        } else if (name.startsWith("#")) {
          code = parseIntOr(name.substring(1), -1);
        }
        if (code >= 0) {
          out.append((char) code);
          i = end;
          continue;
        }
      }
      out.append(c);
    }
    return out.toString();
  }

  private static int parseHex(String text) {
    try {
      return Integer.parseInt(text, 16);
    } catch (Exception e) {
      return -1;
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Config");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
