package unnamed;

import multime.MultiME;

public final class TimedMessage extends Packet {
   private int kind;
   private String peerId;
   private int timeout;

   static {
      MultiME.classLoaded("cu");
   }

   private TimedMessage(long sequence, int kind, String peerId, int timeout, byte[] data, byte[] extraData) {
      super(21, 2, 0, sequence, data, extraData);
      this.kind = kind;
      this.peerId = peerId;
      this.timeout = timeout;
   }

   public TimedMessage(String peerId, byte[] data, byte[] extraData) {
      // Defaults to sequence 2, kind 2 and a timeout of 2000.
      this(2L, 2, peerId, 2000, data, extraData);
   }

   public TimedMessage(String peerId, int timeout, byte[] data, byte[] extraData) {
      // Kind starts at -1 until setKind is called.
      this(0L, -1, peerId, timeout, data, extraData);
   }

   public final void setKind(int kind) {
      this.kind = kind;
   }

   public final byte[] serialize() {
      // Buffer size is 24 bytes of fixed fields, the body, an optional 2-byte length plus extra
      // block, and 6 bytes of slack.
      byte[] bytes = new byte[24 + this.body.length + (this.extra.length > 0?2 + this.extra.length:0) + 6];
      PacketHeader.init(bytes, 2);
      this.writeHeader(bytes);
      int offset = 16;
      // Optional length-prefixed extra block follows the 16-byte header
      if(this.extra.length > 0) {
         Config.putShort(bytes, 16, this.extra.length);
         System.arraycopy(this.extra, 0, bytes, 18, this.extra.length);
         // With 5 extra bytes the record starts at 16 + 2 + 5 = 23.
         offset = 16 + (2 + this.extra.length);
      }

      Config.putShort(bytes, offset, 1);
      Config.putShort(bytes, offset + 2, 10 + this.body.length);
      Config.putWord(bytes, offset + 4, 8 + this.body.length, false);
      // peerId must be a decimal number that fits a long, otherwise parseLong throws
      // NumberFormatException.
      Config.putLong(bytes, offset + 6, Long.parseLong(this.peerId));
      Config.putWord(bytes, offset + 10, this.timeout, false);
      Config.putWord(bytes, offset + 12, this.kind, false);
      System.arraycopy(this.body, 0, bytes, offset + 14, this.body.length);
      return bytes;
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("cu");
   }

   public static void staticSuperCleaningRoutine() {}
}
