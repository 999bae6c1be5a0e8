/*
 * Builds a channel-4 message from the text of an optional Event in one of three layouts and
 * matches the replies to it. sendRequest sends a type-11 packet for a ProfileEvent that is not
 * ready and returns; otherwise it picks mode 1, a plain text block, or mode 2, a nested block
 * built by buildMessageData, and sends a type-6 packet. keyBytes must be set before encodeText
 * runs, because encodeText picks the encoding from which array keyBytes refers to. handleResponse
 * accepts only replies whose start time and account id match, setting state 4 or 5. isDone ends
 * the task at state -1, at state 5, or 300 s after startTime.
 */
package unnamed;

import multime.MultiME;

/**
 * Sends a message on channel 4 and waits for a reply that repeats the low 32 bits of startTime and the
 * account id.
 */
public final class ServerLogin extends Task {

    /**
     * encodeText compares keyBytes against these two arrays by reference, so keyBytes must hold
     * one of these exact arrays to select their encoding.
     */
    private static byte[] guidBytes;
    private static byte[] emptyBytes;

    private byte[] keyBytes = null;

    private Event source = null;
    private Session context;

    private boolean useUnicode;
    private long startTime;

    /**
     * sequence goes down twice on a normal send. buildMessageData writes the value between the
     * two decrements.
     */
    private int sequence = 65535;
    /**
     * -1 means no reply is awaited, 3 waiting for a reply, 4 reply of type 0xc, 5 reply of type
     * 0xb.
     */
    private int state = -1;

    static {
        MultiME.classLoaded("ck");
        guidBytes = "{0946134E-4C7F-11D1-8222-444553540000}".getBytes();
        emptyBytes = new byte[0];
    }

    public ServerLogin(Source request) {
        // Any other Source leaves source null, so the text sent is empty.
        if (request instanceof Event) source = (Event) request;
        context = (Session) request.getSession();
    }


    public final void sendRequest() {


        startTime = System.currentTimeMillis();
        // Sequence goes from 65535 to 65534 before it is written; the not-ready ProfileEvent path
        // returns before the second decrement.
        sequence--;

        // a profile event that is not ready yet is sent with packet type 11
        if (source instanceof ProfileEvent && !ProfileEvent.getInstance().isReady()) {
            ProfileEvent.getInstance();
            final byte[] bName = StringUtil.toBytes(context.getId());

            // State stays -1 on this path, so handleResponse ignores every reply and isDone is
            // true at once.
            keyBytes = guidBytes;

            byte[] textBytes = encodeText();
            byte[] infoBytes = buildInfoPacket();

            Config data = new Config();
            // Unlike mode 2, the leading long here is 0 rather than startTime.
            data.writeLong(0);
            data.writeLong(0);
            data.writeInt(0x02);
            data.writeByte(bName.length);
            data.writeBytes(bName);
            data.writeInt(0x03);
            data.writeBytes(buildMessageData(textBytes, infoBytes));

            send(new Packet(4, 11, data.toBytes()));

            return;
        }


        // Mode 2 is chosen for ExtEvent kinds 1000 to 1004 (with Unicode forced off), for any
        // ProfileEvent, or when setting 173 is on, the session is primary and capability flag 16
        // is set; everything else uses mode 1.
        int mode = 1;
        CapabilitySet caps = context.getCapabilities();

        // Capability flag 2 decides Unicode text unless a later branch turns it off.
        useUnicode = caps.hasFlag(2);
        int type = getMessageType();
        if (source != null && 1000 <= type && type <= 1004) {
            mode = 2;
            useUnicode = false;
        } else if (source instanceof ProfileEvent)
            mode = 2;
        else if (Settings.isEnabled(173) && context.isPrimary() && caps.hasFlag(16)) {
            mode = 2;
            state = 3;
        }

        // Mode 1 always waits for a reply. Mode 2 needs capability flag 1, otherwise nothing is
        // sent; only the setting-173 branch has set state 3, so the event branches send with state
        // still -1.
        if (1 == mode)
            state = 3;
        else if (!caps.hasFlag(1))
            return;

        if (2 == mode)
            keyBytes = useUnicode ? guidBytes : emptyBytes;

        byte[] msg;
        Config data = new Config();
        if (2 == mode) {
            final byte[] bName = StringUtil.toBytes(context.getId());
            byte[] textBytes = encodeText();
            // Without the info packet, buildMessageData ends with the keyBytes block instead.
            byte[] infoBytes = (source instanceof ProfileEvent) ? buildInfoPacket() : null;

            data.writeLong(startTime);
            data.writeLong(0);
            data.writeInt(0x02);
            data.writeByte(bName.length);
            data.writeBytes(bName);

            Config rendezvous = new Config();

            rendezvous.writeInt(0);
            rendezvous.writeLong(startTime);
            rendezvous.writeLong(0);
            rendezvous.writeBytes(Guid.DEFAULT.getBytes());
            rendezvous.writeIntField(10, 1);
            rendezvous.writeField(0x000f, null);
            rendezvous.writeField(0x2711, buildMessageData(textBytes, infoBytes));

            // The rendezvous block is nested as field 5 of the outer message.
            data.writeField(5, rendezvous.toBytes());
            data.writeField(3, null);
            msg = data.toBytes();
        } else {
            final byte[] userName = StringUtil.toBytes(context.getId());
            final byte[] textBytes = encodeText();
            data.writeLong(startTime);
            data.writeLong(0);
            data.writeInt(0x01);
            data.writeByte(userName.length);
            data.writeBytes(userName);

            data.writeInt(0x02);
            // The length is the header block (6 bytes with Unicode, 5 without) plus 4 plus 4 plus
            // the text, e.g. Unicode with 10 text bytes gives 6+4+4+10 = 24.
            data.writeInt((useUnicode ? 6 : 5) + 4 + 4 + textBytes.length);

            data.writeInt(0x0501);
            data.writeInt(useUnicode ? 0x02 : 0x01);
            if (useUnicode) {
                data.writeInt(0x0106);
            } else
                data.writeByte(0x01);

            data.writeInt(0x0101);
            data.writeInt(4 + textBytes.length);
            data.writeLong(useUnicode ? 0x20000 : 0);
            data.writeBytes(textBytes);
            data.writeField(6, null);
            msg = data.toBytes();
        }



        send(new Packet(4, 6, msg));
        // Second decrement after a normal send; the early-return paths skip it.
        sequence--;
    }


    private byte[] encodeText() {
        // A missing source gives empty text; the branch order means keyBytes outranks useUnicode.
        final String text = StringUtil.clean(null == source ? "" : source.getText());

        if (keyBytes == guidBytes) {
            return StringUtil.encodeBytes(text, true);
        } else if (keyBytes == emptyBytes) {
            return StringUtil.encodeBytes(text, false);
        } else if (useUnicode) {
            return StringUtil.encodeUcs2(text);
        } else
            return StringUtil.toBytes(text);
    }

    private int getMessageType() {
        // 26 for a ProfileEvent, the event's own kind for an ExtEvent, otherwise 1.
        if (source instanceof ProfileEvent)
            return 26;
        else if (source instanceof ExtEvent)
            return ((ExtEvent) source).getKind();
        else
            return 1;
    }

    private byte[] buildMessageData(byte[] text, byte[] pluginData) {
        Config data = new Config();
        data.writeShort(0x001b);

        data.writeShort(0x0008);

        data.writeLong(0);
        data.writeLong(0);

        data.writeLong(0);
        data.writeLong(0);

        data.writeShort(0);

        data.writeByte(3);
        data.writeLong(0);

        // The current sequence is written twice, around the constant 14.
        data.writeShort(sequence);
        data.writeShort(14);
        data.writeShort(sequence);
        data.writeUnsigned(0L);
        data.writeUnsigned(0L);
        data.writeUnsigned(0L);
        data.writeShort(getMessageType());
        data.writeShort(Encoding.encode(super.link.client.options.getValue()));
        data.writeShort(1);
        // The length counts the trailing zero byte written after the text bytes.
        data.writeShort(text.length + 1);
        data.writeBytes(text);
        data.writeByte(0);

        // With no plugin data the tail carries keyBytes with its length, so keyBytes must be
        // non-null here; mode 2 sets it before calling.
        if (pluginData != null) {
            data.writeBytes(pluginData);
        } else {
            data.writeLong(0);
            data.writeLong(0x0FFFFFFL);
            data.writeUnsigned(keyBytes.length);
            data.writeBytes(keyBytes);
        }

        return data.toBytes();
    }

    private byte[] buildInfoPacket() {
        byte[] bName = StringUtil.toBytes(ProfileEvent.getInstance().getPluginName());
        Hardware hardware = Hardware.getInstance();
        byte[] pluginText = hardware.getInfo();
        Guid pluginGuid = hardware.getGuid();
        int function = hardware.getType();



        // Fixed 37 bytes plus the name, e.g. an 8-byte plugin name gives 45.
        int totalSize = 22 + bName.length + 4 + 4 + 4 + 2 + 1;
        Config data = new Config();
        data.writeShort(totalSize);
        data.writeBytes(pluginGuid.getBytes());


        data.writeShort(function);

        data.writeUnsigned(bName.length);
        data.writeBytes(bName);
        data.writeLong(256);


        data.writeLong(0);

        data.writeLong(0);
        data.writeInt(0);
        data.writeByte(0);
        data.writeUnsigned(pluginText.length);
        data.writeBytes(pluginText);

        return data.toBytes();
    }

    public final boolean handleResponse(Frame frame) {
        // Replies are ignored until sendRequest has set a waiting state.
        if (-1 == state)
            return false;
        else if (!(frame instanceof Packet))
            return false;

        Packet message = (Packet) frame;
        if (4 != message.getChannel())
            return false;

        if (message.getType() != 0xc && message.getType() != 0xb)
            return false;

        byte[] data = message.getPayload();
        if (data == null || data.length < 11)
            return false;


        // Only the low 32 bits are compared, masked to unsigned on both sides, so a reply echoing
        // the truncated start time still matches.
        long receivedTime = Config.readDword(data, 0) & 0x00000000FFFFFFFFL;
        long sentTime = startTime & 0x00000000FFFFFFFFL;


        if (receivedTime != sentTime)
            return false;

        // Byte 10 is the account id length; a negative value or one past the end rejects the
        // frame, e.g. a 14-byte payload allows at most 3.
        if (data[10] < 0 || 11 + data[10] > data.length)
            return false;

        String accountId = StringUtil.readString(data, 11, data[10]);
        // Type 0xb gives state 5, which ends the task; type 0xc gives 4, which keeps waiting for
        // 0xb or the timeout.
        boolean delivered = (message.getType() != 0xc);

        if (context.getId().equals(accountId)) {
            state = delivered ? 5 : 4;
            source.setMode(state);
            return true;
        }

        return false;
    }

    public final boolean isExpired() {
        // Never expires; the 300 s cutoff lives in isDone.
        return false;
    }

    public final boolean isDone() {
        // State -1 covers both a finished early path and no reply awaited.
        if (-1 == state) return true;
        else if (System.currentTimeMillis() < startTime + 300000L) {
            if (5 == state)
                return true;

            return false;
        } else return true;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ck");
        // Repeats the static initializer so both arrays can be set again explicitly.
        guidBytes = "{0946134E-4C7F-11D1-8222-444553540000}".getBytes();
        emptyBytes = new byte[0];
    }

    public static void staticSuperCleaningRoutine() {
    }
}
