/*
 * Sends the dialog's fields 0 to 9 as tagged options in one TimedMessage, then turns each accepted
 * ReplyPacket into a Profile that is handed to dialog.store. The state field drives the exchange:
 * sendRequest sets 1, a reply code of 0xa401 sets 4 and keeps the task open for more replies, and
 * 0xae01 sets 5, which ends in state 6 and dialog.finish. A reply that fails the checks sets -1,
 * which makes isExpired true. sendRequest must run first, because handleResponse ignores frames
 * unless state is 1 or 4.
 */
package unnamed;

import multime.MultiME;


public final class HandshakeTask extends Task {

    private int state;
    private Dialog dialog;
    /**
     * Set at construction, so the 60 s window in isExpired counts from then until the first
     * handleResponse call.
     */
    private long lastActivityTime = System.currentTimeMillis();

    static {
        MultiME.classLoaded("cj");
    }

    public HandshakeTask(Dialog dialog) {
        this.dialog = dialog;
    }


    /**
     * A null field writes nothing, so that option is left out of the request.
     */
    private void appendField(Config data, int option, int fieldIndex) {
        String fieldValue = dialog.getField(fieldIndex);

        if (fieldValue != null)
            data.writeShortField(option, StringUtil.toBytes(fieldValue));

    }

    public final void sendRequest() {
        Config data = new Config();

        data.writeInt(0x5f05);
        // Field 0 goes out as tag, length 4 and value; when it parses to 0 the option is left out.
        int value = Config.parseIntOr(dialog.getField(0), 0);
        if (value != 0) {
            data.writeInt(0x3601);
            data.writeShort(4);
            data.writeUnsigned(value);
        }
        appendField(data, 0x5401, 1);
        appendField(data, 0x4001, 2);
        appendField(data, 0x4a01, 3);
        appendField(data, 0x5e01, 4);
        appendField(data, 0x9001, 5);
        appendField(data, 0x2602, 6);

        // field 9 holds a "low-high" pair
        String[] range = Config.split(dialog.getField(9), '-');
        // Blank bounds fall back to 0 for the low and 99 for the high end, e.g. "-30" gives 0 and
        // 30, "18-" gives 18 and 99; a string without exactly one '-' sends no range.
        if (range.length == 2 && (range[0].length() > 0 || range[1].length() > 0)) {
            data.writeInt(0x6801);
            data.writeShort(4);
            data.writeShort(Config.parseIntOr(range[0], 0));
            data.writeShort(Config.parseIntOr(range[1], 99));
        }
        value = Config.parseIntOr(dialog.getField(7), 0);
        if (value != 0) {
            data.writeInt(0x7c01);
            data.writeShort(1);
            data.writeByte(value);
        }

        data.writeInt(0x3002);
        data.writeShort(1);
        // Always sent: 1 only for the exact text "1", otherwise 0, null included.
        data.writeByte("1".equals(dialog.getField(8)) ? 1 : 0);


        send(new TimedMessage(super.link.client.getId(), new byte[0], data.toBytes()));
        state = 1;
    }


    public final boolean handleResponse(Frame frame) {
        // Other frames, or any frame outside states 1 and 4, skip parsing but still refresh
        // lastActivityTime below.
        if ((state == 1 || state == 4) && frame instanceof ReplyPacket) {
            Packet message = (ReplyPacket) frame;

            Profile profile = new Profile(super.link.client);
            int pos = 0;
            byte[] packetData = message.getPayload();

            // A payload shorter than 3 bytes reads 0 for both the code and the byte at offset 2,
            // so it fails the 0xa test and sets state -1.
            int result = packetData.length >= 3 ? Config.readShort(packetData, 0) : 0;
            if (result == 0xa401) { state = 4; }
            else if (result == 0xae01) { state = 5; }
            pos += 2;
            result = packetData.length >= 3 ? Config.readByte(packetData, 2) : 0;
            if (result == 0xa && isComplete(packetData, state == 5)) {
                // pos goes from 2 to 5, where the 4-byte id starts; after it the names begin at
                // offset 9, which is where isComplete starts counting.
                pos += 3;

                profile.id = String.valueOf(Config.readInt32(packetData, pos, false));

                pos += 4;
                // four length-prefixed names
                String[] names = new String[4];
                for (int loop = 0; loop < 4; loop++) {
                    // Each name is a 2-byte length at pos followed by that many bytes of text.
                    names[loop] = StringUtil.readString(packetData, pos + 2, Config.readWord(packetData, pos, false));
                    pos += 2 + Config.readWord(packetData, pos, false);
                }
                profile.nick = names[0];
                profile.firstName = names[1];
                profile.lastName = names[2];
                profile.email = names[3];
                // The fixed tail is 6 bytes: auth byte (0 means required), 2-byte status, gender
                // byte, 2-byte age.
                profile.authRequired = (Config.readByte(packetData, pos++) == 0);
                profile.status = Integer.toString(Config.readWord(packetData, pos, false));
                pos += 2;
                profile.gender = (byte) Config.readByte(packetData, pos++);
                profile.age = Config.readWord(packetData, pos, false);

                dialog.store(profile);

                if (state == 5) {
                    // The final reply carries 4 more bytes after the age, read and discarded;
                    // state 6 then makes isDone true.
                    pos += 2;
                    Config.readInt32(packetData, pos, false);

                    state = 6;
                    dialog.finish();
                }
            } else
                state = -1;
        }

        // Runs for every frame, accepted or not, so any traffic postpones expiry.
        lastActivityTime = System.currentTimeMillis();

        return false;
    }


    /**
     * Walks the same layout as handleResponse without reading values, so parsing never runs past
     * the array. Example: names of length 3, 0, 5, 2 end at 9+5+2+7+4 = 27, and the tail brings
     * this to 33, or 37 when withTail adds the extra 4 bytes.
     */
    private static boolean isComplete(byte[] packetData, boolean withTail) {
        int pos = 9;
        for (int loop = 0; loop < 4; loop++) {
            if (pos + 2 > packetData.length) return false;
            int length = Config.readWord(packetData, pos, false);
            if (length < 0) return false;
            pos += 2 + length;
        }
        pos += withTail ? 10 : 6;
        return pos <= packetData.length;
    }

    public final boolean isDone() {
        if (state == 6 || state == 7) return true;

        return false;
    }

    public final boolean isExpired() {
        // Expires after a rejected reply or 60000 ms with no handleResponse call.
        if (state == -1 || lastActivityTime + 60000L < System.currentTimeMillis()) return true;

        return false;
    }

    /**
     * Repeats the static initializer's call so it can be run again explicitly.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cj");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
