/*
 * Serializes a packet that carries an account id, a command code, a kind value and a body, after a
 * 16-byte header and an optional length-prefixed extra block. The public constructors differ only
 * in their defaults. The second one leaves kind at -1 until setKind is called. Both extra and body
 * must be non-null arrays, because their lengths are read.
 */
package unnamed;

import multime.MultiME;

public final class TimedMessage extends Packet {
   private int kind;
   private String accountId;
   private int command;

   static {
      MultiME.classLoaded("cu");
   }

   private TimedMessage(long sequence, int kind, String accountId, int command, byte[] extra, byte[] body) {
      super(21, 2, 0, sequence, extra, body);
      this.kind = kind;
      this.accountId = accountId;
      this.command = command;
   }

   public TimedMessage(String accountId, byte[] extra, byte[] body) {
      // Defaults to sequence 2, kind 2 and command 2000.
      this(2L, 2, accountId, 2000, extra, body);
   }

   public TimedMessage(String accountId, int command, byte[] extra, byte[] body) {
      // Sequence 0 and kind -1, with the command chosen by the caller.
      this(0L, -1, accountId, command, extra, body);
   }

   public final void setKind(int kind) {
      this.kind = kind;
   }

   public final byte[] serialize() {
      // The size is 30 bytes plus the body, plus 2 and the extra length when extra is non-empty.
      // For example, a 4-byte body with no extra gives 34 bytes, with the body at bytes 30 to 33.
      byte[] bytes = new byte[24 + this.body.length + (this.extra.length > 0?2 + this.extra.length:0) + 6];
      PacketHeader.init(bytes, 2);
      this.writeHeader(bytes);
      int offset = 16;
      // Optional length-prefixed extra block follows the 16-byte header
      if(this.extra.length > 0) {
         Config.putShort(bytes, 16, this.extra.length);
         System.arraycopy(this.extra, 0, bytes, 18, this.extra.length);
         offset = 16 + (2 + this.extra.length);
      }

      Config.putShort(bytes, offset, 1);
      // This length counts the bytes from offset+4 to the end, which is 10 plus the body length.
      // The next one counts from offset+6, which is 8 plus the body length.
      Config.putShort(bytes, offset + 2, 10 + this.body.length);
      Config.putWord(bytes, offset + 4, 8 + this.body.length, false);
      // accountId must be a decimal number that fits a long, otherwise parseLong throws
      // NumberFormatException.
      Config.putLong(bytes, offset + 6, Long.parseLong(this.accountId));
      Config.putWord(bytes, offset + 10, this.command, false);
      Config.putWord(bytes, offset + 12, this.kind, false);
      System.arraycopy(this.body, 0, bytes, offset + 14, this.body.length);
      return bytes;
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("cu");
   }

   public static void staticSuperCleaningRoutine() {}
}
