/*
 * Fetches a profile in blocks: sendRequest sends one meta request carrying the numeric id, and
 * each reply of type 2010 fills part of the same Profile according to a leading block type of 200,
 * 210, 220, 230 or 240. After every such reply the profile is attached to the session and saved,
 * so fields from earlier blocks remain while later ones arrive. updateCount counts recognized
 * blocks, and isDone becomes true at five; isExpired becomes true 10 s after the last send.
 */
package unnamed;

import java.io.DataInputStream;

import multime.MultiME;


public final class ProfileFetcher extends Task {

    /**
     * Its id comes from the session and must be all digits, since sendRequest passes it to
     * Long.parseLong, which throws NumberFormatException otherwise.
     */
    public Profile profile;

    /**
     * Stays 0 until sendRequest runs, so isExpired is true before anything is sent.
     */
    private long lastSentTime;
    private int updateCount = 0;

    private Session context;

    static {
        MultiME.classLoaded("ch");
    }

    public ProfileFetcher(Session context) {
        this.context = context;
        this.profile = new Profile(context.getSession());
        profile.id = this.context.getId();
    }


    public final void sendRequest() {
        Config data = new Config();

        data.writeShort(0x04b2);
        // The header word is followed by the id written through writeUnsigned.
        data.writeUnsigned(Long.parseLong(profile.id));


        // The request is meta command 2000, while isExpired gives up 10000 ms after the last
        // send.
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

        // Replies of other types return false and leave the profile untouched.
        if (reply.getReplyType() != 2010) return false;

        data = Config.streamOf(reply.getPayload());
        try {
            // The block type is followed by one byte that is read and skipped.
            int messageType = Config.readInt(data);
            data.readByte();
            // An unknown block type falls through without counting, yet the profile is still
            // attached and saved below.
            switch (messageType) {
                case 200:
                    profile.nick = Config.readString(data);
                    profile.firstName = Config.readString(data);
                    profile.lastName = Config.readString(data);
                    profile.email = Config.readString(data);
                    profile.homeCity = Config.readString(data);
                    profile.homeState = Config.readString(data);
                    profile.fax = Config.readString(data);
                    profile.mobile = Config.readString(data);
                    profile.pager = Config.readString(data);
                    profile.homepage = Config.readString(data);

                    // Each recognized block counts once, so a repeated block of the same type also
                    // moves isDone toward five.
                    updateCount++;
                    success = true;
                    break;
                case 210:
                    profile.street = Config.readString(data);

                    profile.city = Config.readString(data);
                    profile.state = Config.readString(data);
                    profile.country = Config.readString(data);
                    profile.postcode = Config.readString(data);
                    // This string and the int after it are read only to step over them before the
                    // employer fields.
                    Config.readString(data);
                    Config.readInt(data);

                    profile.employer = Config.readString(data);
                    profile.department = Config.readString(data);
                    profile.title = Config.readString(data);

                    updateCount++;
                    success = true;
                    break;
                case 220:
                    profile.age = Config.readInt(data);
                    profile.gender = data.readByte();
                    profile.website = Config.readString(data);

                    int birthYear = Config.readInt(data);
                    byte birthMonth = data.readByte();
                    byte birthDay = data.readByte();

                    // A birth year of 0 means no birth date. Otherwise day, zero-padded month and
                    // year form e.g. 7, 3, 1990 -> "7.03.1990".
                    profile.birthDate = birthYear == 0 ? null :
                            new StringBuffer().append(birthDay).append(".").
                                    append(birthMonth < 10 ? "0" : "").append(birthMonth).append(".").append(birthYear).toString();

                    updateCount++;
                    success = true;
                    break;
                case 230:
                    profile.hobbies = Config.readString(data);
                    updateCount++;
                    success = true;
                    break;
                case 240:
                    StringBuffer ibuffer = new StringBuffer();
                    // The count byte is signed, so a negative count runs no iterations.
                    int icount = data.readByte();
                    for (int iter = 0; iter < icount; iter++) {
                        Config.readInt(data);
                        // Each entry has an int that is skipped, then text; blank entries are
                        // dropped and the rest joined with ", ", e.g. "golf", " ", "chess" gives
                        // "golf, chess".
                        String interest = Config.readString(data).trim();
                        if (interest.length() != 0) {
                            if (ibuffer.length() != 0) ibuffer.append(", ");
                            ibuffer.append(interest);
                        }
                    }
                    profile.interests = ibuffer.toString();
                    updateCount++;
                    success = true;
                    break;
                default:
            }

        } catch (Exception e) {
        }

        // Reached even after an exception while reading, such as a truncated stream; fields read
        // before the failure keep their new values and success stays false.
        context.attach(profile);
        profile.save();

        return success;
    }


    // the profile arrives in five blocks
    public final boolean isDone() {
        // Five counted blocks are needed, whatever their types.
        if (updateCount >= 5) return true;

        return false;
    }

    public final boolean isExpired() {
        // Measured from the last send, not from the last reply.
        if (lastSentTime + 10000L < System.currentTimeMillis())
            return true;

        return false;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ch");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
