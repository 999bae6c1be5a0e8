/*
 * Sends the given Profile as one tagged meta request (command 2000) and waits for an
 * acknowledgement. Each field is written as a tag and value, the birth date is converted from its
 * "day.month.year" text into three numbers, and the gender closes the request. The task is done
 * after the first 0x0c3f reply whose status byte is 0x0a; any other status byte, or 5 s without
 * success, makes it expire.
 */
package unnamed;

import java.io.DataInputStream;

import multime.MultiME;


public final class ReportSubmitter extends Task {

    private Profile profile;

    private long lastSentTime;
    private int successCount;
    private int errorCount;

    static {
        MultiME.classLoaded("ci");
    }

    public ReportSubmitter(Profile profile) {
        this.profile = profile;
    }


    public final void sendRequest() {
        Config data = new Config();

        data.writeShort(0x0c3a);
        data.writeStringField(0x0154, profile.nick);
        data.writeStringField(0x0140, profile.firstName);
        data.writeStringField(0x014a, profile.lastName);
        data.writeStringField(0x0190, profile.homeCity);
        data.writeStringField(0x019a, profile.homeState);
        // The e-mail and homepage are sent only when non-empty; the other fields are always written.
        if (!StringUtil.isEmpty(profile.email)) data.writeStringField(0x015e, profile.email);
        if (!StringUtil.isEmpty(profile.website)) data.writeStringField(0x0213, profile.website);
        data.writeStringField(0x01ae, profile.employer);
        data.writeStringField(0x01b8, profile.department);
        data.writeStringField(0x01c2, profile.title);
        if (profile.birthDate != null) {
            // birthDate is split back from "day.month.year". Anything but three numeric parts
            // leaves the birth date out without an error.
            String[] dateParts = Config.split(profile.birthDate, '.');
            try {
                if (dateParts.length == 3) {
                    int birthYear = Integer.parseInt(dateParts[2]);
                    int birthMonth = Integer.parseInt(dateParts[1]);
                    int birthDay = Integer.parseInt(dateParts[0]);

                    data.writeShort(0x023a);
                    // A 6-byte block of three shorts in year, month, day order, the reverse of the
                    // text, e.g. "7.03.1990" gives 1990, 3, 7.
                    data.writeShort(6);
                    data.writeShort(birthYear);
                    data.writeShort(birthMonth);
                    data.writeShort(birthDay);
                }
            } catch (Exception e) {
            }
        }
        // Gender is always sent, as a one-byte field.
        data.writeShort(0x017c);
        data.writeShort(1);
        data.writeByte(profile.gender);

        send(new TimedMessage(super.link.client.getId(), 2000, new byte[0], data.toBytes()));
        lastSentTime = System.currentTimeMillis();
    }


    public final boolean handleResponse(Frame frame) {
        DataInputStream data;
        boolean success = false;
        ReplyPacket reply;

        if (frame instanceof ReplyPacket) {
            reply = (ReplyPacket) frame;
        } else return false;

        // Only replies of type 2010 are examined; others return false without touching the
        // counters.
        if (reply.getReplyType() != 2010) return false;

        data = Config.streamOf(reply.getPayload());
        try {
            // The first int is the reply subtype; other subtypes and read exceptions leave both
            // counters unchanged and return false.
            switch (Config.readInt(data)) {
                case 0x0c3f:
                    // A status byte other than 0x0a counts as an error, which ends the task
                    // through isExpired.
                    if (data.readByte() != 0x0a) {
                        errorCount++;
                        break;
                    }
                    success = true;
                    successCount++;
                    break;
            }
        } catch (Exception e) {
        }

        return success;
    }


    public final boolean isDone() {
        if (successCount > 0) return true;

        return false;
    }

    public final boolean isExpired() {
        // A single error ends the task at once, without waiting out the 5000 ms.
        if (lastSentTime + 5000L < System.currentTimeMillis() || errorCount > 0) return true;

        return false;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ci");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
