/*
 * Updates one of three per-session item ids, chosen by type 2, 3 or 14. sendRequest sends type 8
 * with a newly generated id when the session holds none, or type 10 with the stored id otherwise.
 * A channel 0x13 type 0x0e reply with result 0 writes value back to the session and refreshes its
 * windows. Any such reply finishes the task; it expires 3 s after the send.
 */
package unnamed;

import multime.MultiME;


public final class SettingUpdater extends Task {

    private int type;
    private int action;
    private int value;
    private Session context;

    private long lastSentTime;
    private int responseCount = 0;

    static {
        MultiME.classLoaded("cl");
    }

    public SettingUpdater(int type, Session context) {
        this.type = type;
        this.context = context;
    }


    public final void sendRequest() {
        // Types other than 2, 3 and 14 keep 0, so they always take the new-id path.
        value = 0;
        switch (type) {
            case 2:
                value = context.getVisibleItemId();
                break;
            case 3:
                value = context.getInvisibleItemId();
                break;
            case 14:
                value = context.getIgnoreItemId();
                break;
        }

        Packet updateFrame = null;
        // no stored value yet: a new one is generated and sent as type 8
        if (value == 0) {
            value = super.link.client.generateId();
            action = 0;
        } else
            action = 1;

        Config data = new Config();
        data.writeShortString(context.getId());
        data.writeInt(0);
        data.writeInt(value);
        data.writeInt(type);
        data.writeShort(0);

        switch (action) {
            case 0:
                updateFrame = new Packet(0x0013, 8, data.toBytes());
                break;
            case 1:
                updateFrame = new Packet(0x0013, 10, data.toBytes());
                // After a type-10 send value is reset, so a successful reply stores 0 and clears
                // the session's id.
                value = 0;
        }

        send(updateFrame);
        lastSentTime = System.currentTimeMillis();
    }


    public final boolean handleResponse(Frame frame) {
        Packet message;

        if (frame instanceof Packet)
            message = (Packet) frame;
        else
            return false;

        if (message.getChannel() == 0x13 && message.getType() == 0x0e) {
            // The first payload word is the result; a nonzero result changes nothing, but the
            // reply still counts and finishes the task.
            int result = Config.readWord(message.getPayload(), 0, false);

            if (result == 0) {
                switch (type) {
                    case 2:
                        context.setVisibleItemId(value);
                        break;
                    case 3:
                        context.setInvisibleItemId(value);
                        break;
                    case 14:
                        context.setIgnoreItemId(value);
                }
                WindowList.refresh(context);
            }
            responseCount++;

            return true;
        }

        return false;
    }


    public final boolean isDone() {
        if (responseCount > 0) return true;

        return false;
    }

    public final boolean isExpired() {
        // Measured from the send; with no send, lastSentTime is 0 and the task is already expired.
        if (lastSentTime + 3000L < System.currentTimeMillis()) return true;

        return false;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cl");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
