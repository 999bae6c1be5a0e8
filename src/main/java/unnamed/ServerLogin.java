package unnamed;

import multime.MultiME;

/**
 * Logs in on channel 4 and waits for a reply that repeats the low 32 bits of startTime and the
 * account id.
 */
public final class ServerLogin extends Task {

    private static byte[] guidBytes;
    private static byte[] emptyBytes;

    private byte[] keyBytes = null;

    private Event source = null;
    private Session context;

    private boolean useSecure;
    private long startTime;

    /**
     * retriesLeft goes down twice on a normal send. buildLoginPacket writes the value between the
     * two decrements.
     */
    private int retriesLeft = 65535;
    private int state = -1;

    static {
        MultiME.classLoaded("ck");
        guidBytes = "{0946134E-4C7F-11D1-8222-444553540000}".getBytes();
        emptyBytes = new byte[0];
    }

    public ServerLogin(Source request) {
        if (request instanceof Event) source = (Event) request;
        context = (Session) request.getSession();
    }


    public final void sendRequest() {


        startTime = System.currentTimeMillis();
        retriesLeft--;

        // a profile event that is not ready yet logs in with packet type 11
        if (source instanceof ProfileEvent && !ProfileEvent.getInstance().isReady()) {
            ProfileEvent.getInstance();
            final byte[] bName = StringUtil.toBytes(context.getId());

            keyBytes = guidBytes;

            byte[] seqBytes = buildSessionKey();
            byte[] infoBytes = buildInfoPacket();

            Config data = new Config();
            data.writeLong(0);
            data.writeLong(0);
            data.writeInt(0x02);
            data.writeByte(bName.length);
            data.writeBytes(bName);
            data.writeInt(0x03);
            data.writeBytes(buildLoginPacket(seqBytes, infoBytes));

            send(new Packet(4, 11, data.toBytes()));

            return;
        }


        int mode = 1;
        CapabilitySet caps = context.getCapabilities();

        useSecure = caps.hasFlag(2);
        int version = getProtocolVersion();
        if (source != null && 1000 <= version && version <= 1004) {
            mode = 2;
            useSecure = false;
        } else if (source instanceof ProfileEvent)
            mode = 2;
        else if (Settings.isEnabled(173) && context.isPrimary() && caps.hasFlag(16)) {
            mode = 2;
            state = 3;
        }

        // Mode 2 without capability flag 1 sends nothing, and state stays as it was.
        if (1 == mode)
            state = 3;
        else if (!caps.hasFlag(1))
            return;

        if (2 == mode)
            keyBytes = useSecure ? guidBytes : emptyBytes;

        byte[] msg;
        Config data = new Config();
        if (2 == mode) {
            final byte[] bName = StringUtil.toBytes(context.getId());
            byte[] seqBytes = buildSessionKey();
            byte[] infoBytes = (source instanceof ProfileEvent) ? buildInfoPacket() : null;

            data.writeLong(startTime);
            data.writeLong(0);
            data.writeInt(0x02);
            data.writeByte(bName.length);
            data.writeBytes(bName);

            Config splat = new Config();

            splat.writeInt(0);
            splat.writeLong(startTime);
            splat.writeLong(0);
            splat.writeBytes(Guid.DEFAULT.getBytes());
            splat.writeIntField(10, 1);
            splat.writeField(0x000f, (byte[]) null);
            splat.writeField(0x2711, buildLoginPacket(seqBytes, infoBytes));

            data.writeField(5, splat.toBytes());
            data.writeField(3, (byte[]) null);
            msg = data.toBytes();
        } else {
            final byte[] userName = StringUtil.toBytes(context.getId());
            final byte[] sequenceData = buildSessionKey();
            data.writeLong(startTime);
            data.writeLong(0);
            data.writeInt(0x01);
            data.writeByte(userName.length);
            data.writeBytes(userName);

            data.writeInt(0x02);
            // This length is the byte count of the two sub-blocks that follow: the 0x0501 block (5
            // or 6 bytes) plus 4 + 4 + key bytes.
            data.writeInt((useSecure ? 6 : 5) + 4 + 4 + sequenceData.length);

            data.writeInt(0x0501);
            data.writeInt(useSecure ? 0x02 : 0x01);
            if (useSecure) {
                data.writeInt(0x0106);
            } else
                data.writeByte(0x01);

            data.writeInt(0x0101);
            data.writeInt(4 + sequenceData.length);
            data.writeLong(useSecure ? 0x20000 : 0);
            data.writeBytes(sequenceData);
            data.writeField(6, (byte[]) null);
            msg = data.toBytes();
        }



        send(new Packet(4, 6, msg));
        retriesLeft--;
    }


    private byte[] buildSessionKey() {
        final String userName = StringUtil.clean(null == source ? "" : source.getText());

        // The key is chosen by reference identity with the static arrays, not by content. Only
        // these two exact arrays pick the encodeBytes paths.
        if (keyBytes == guidBytes) {
            return StringUtil.encodeBytes(userName, true);
        } else if (keyBytes == emptyBytes) {
            return StringUtil.encodeBytes(userName, false);
        } else if (useSecure) {
            return StringUtil.encodeSecure(userName);
        } else
            return StringUtil.toBytes(userName);
    }

    private int getProtocolVersion() {
        if (source instanceof ProfileEvent)
            return 26;
        else if (source instanceof ExtEvent)
            return ((ExtEvent) source).getKind();
        else
            return 1;
    }

    private byte[] buildLoginPacket(byte[] loginPass, byte[] moreInfo) {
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

        data.writeShort(retriesLeft);
        data.writeShort(14);
        data.writeShort(retriesLeft);
        data.writeUnsigned(0L);
        data.writeUnsigned(0L);
        data.writeUnsigned(0L);
        data.writeShort(getProtocolVersion());
        data.writeShort(Encoding.encode(super.link.client.options.getValue()));
        data.writeShort(1);
        // The length counts the trailing zero byte written after the pass bytes.
        data.writeShort(loginPass.length + 1);
        data.writeBytes(loginPass);
        data.writeByte(0);

        if (moreInfo != null) {
            data.writeBytes(moreInfo);
        } else {
            data.writeLong(0);
            data.writeLong(0x0FFFFFFL);
            data.writeUnsigned((long) keyBytes.length);
            data.writeBytes(keyBytes);
        }

        return data.toBytes();
    }

    private byte[] buildInfoPacket() {
        byte[] bName = StringUtil.toBytes(ProfileEvent.getInstance().getDeviceInfo());
        Hardware hardware = Hardware.getInstance();
        byte[] encrypted = hardware.getInfo();
        Guid offlineMessagesId = hardware.getGuid();
        int osid = hardware.getType();



        int totalSize = 22 + bName.length + 4 + 4 + 4 + 2 + 1;
        Config data = new Config();
        data.writeShort(totalSize);
        data.writeBytes(offlineMessagesId.getBytes());


        data.writeShort(osid);

        data.writeUnsigned((long) bName.length);
        data.writeBytes(bName);
        data.writeLong(256);


        data.writeLong(0);

        data.writeLong(0);
        data.writeInt(0);
        data.writeByte(0);
        data.writeUnsigned((long) encrypted.length);
        data.writeBytes(encrypted);

        return data.toBytes();
    }

    public final boolean handleResponse(Frame frame) {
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


        // Both values are masked to 32 bits, because the reply echoes only the low half of
        // startTime.
        long idc = Config.readDword(data, 0) & 0x00000000FFFFFFFFL;
        long idd = startTime & 0x00000000FFFFFFFFL;


        if (idc != idd)
            return false;

        // The name length is a signed byte, so this rejects lengths over 127 and names that run
        // past the payload.
        if (data[10] < 0 || 11 + data[10] > data.length)
            return false;

        String accountId = StringUtil.readString(data, 11, data[10]);
        // Type 0xb gives state 5, which ends the task; type 0xc gives state 4, which keeps it open
        // until the 300000 ms limit.
        boolean profile = (message.getType() != 0xc);

        if (context.getId().equals(accountId)) {
            state = profile ? 5 : 4;
            source.setMode(state);
            return true;
        }

        return false;
    }

    public final boolean isExpired() {
        return false;
    }

    public final boolean isDone() {
        if (-1 == state) return true;
        else if (System.currentTimeMillis() < startTime + 300000L) {
            if (5 == state)
                return true;

            return false;
        } else return true;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ck");
        guidBytes = "{0946134E-4C7F-11D1-8222-444553540000}".getBytes();
        emptyBytes = new byte[0];
    }

    public static void staticSuperCleaningRoutine() {
    }
}
