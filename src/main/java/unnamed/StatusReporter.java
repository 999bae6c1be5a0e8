/*
 * Sends one channel 0x13 packet built from a Message and awaits no reply: handleResponse accepts
 * nothing and isDone is true at once. Type 4 sends subtype 0x1a with the id, a flag byte and the
 * text; types 5 and 6 send the id, the text and a trailing zero; any other type sends nothing.
 */
package unnamed;

import multime.MultiME;

public final class StatusReporter extends Task {

    private Message source;

    static {
        MultiME.classLoaded("cm");
    }

    public StatusReporter(Message source) {
        this.source = source;
    }


    public final void sendRequest() {

        StringUtil.toBytes(source.getId());
        StringUtil.toBytes(source.getText());
        Config data;

        if (source.getType() == 4) {
            data = new Config();
            data.writeString(source.getId());
            data.writeByte(source.isFlag() ? 1 : 0);
            data.writeShortString(source.getText());
            send(new Packet(0x0013, 0x1a, 0x1a, data.toBytes()));
        } else if (source.getType() == 5 || source.getType() == 6) {
            data = new Config();
            data.writeString(source.getId());
            data.writeShortString(source.getText());
            data.writeInt(0);

            // Type 5 uses 0x18 and type 6 uses 0x14, while the third argument stays 0x18 for both.
            int typeCode = (source.getType() == 5) ? 0x18 : 0x14;

            send(new Packet(0x0013, typeCode, 0x18, data.toBytes()));
        }
    }


    public final boolean handleResponse(Frame frame) {
        return false;
    }


    public final boolean isDone() {
        return true;
    }

    public final boolean isExpired() {
        return false;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cm");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
