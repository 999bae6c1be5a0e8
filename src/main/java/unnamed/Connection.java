package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import multime.MultiME;

/**
 * The chat account's link: it signs on, frames and sends packets, reads frames and hands them to
 * the account, runs its queued tasks, pings, and signs off.
 */
public final class Connection extends SocketWorker {

  private final Session session;
  private DataInputStream in;

  static {
    MultiME.classLoaded("Connection");
  }

  public Connection(Session session) {
    super(session);
    this.session = session;
  }

  /** Opens the socket to the server of the settings and sends the sign-on frame. */
  protected final void onStart() throws AppException {
    openConnection("socket://" + Settings.getString(Settings.CHAT_HOST) + ":" + Settings.getInt(Settings.CHAT_PORT));
    in = new DataInputStream(connection.input);
    Config data = new Config();
    // Sign-on body: BE32 1, then TLV 1 with the id and TLV 2 with the password, sent as frame type
    // 1.
    data.writeLong(1);
    data.writeField(1, StringUtil.toBytes(session.id));
    data.writeField(2, StringUtil.toBytes(session.password));
    sendBytes(PacketHeader.frame(1, data.toBytes()));
    session.signingOn();
  }

  /** Input is waiting: reads one frame and hands it on. */
  protected final void onInput() {
    try {
      // Header of 6 bytes: byte 1 is the frame type and bytes 4-5 are the BE16 body length.
      byte[] header = new byte[6];
      in.readFully(header);
      byte[] data = new byte[Config.readShort(header, 4)];
      in.readFully(data);
      Frame frame = Packet.parse(header[1], data);
      if (frame != null) {
        session.dispatch(frame);
      }
    } catch (IOException e) {
      // A read failure closes the link and reports error 120 with detail 0. A send failure reports
      // detail 2.
      connection.close();
      session.onError(new AppException(120, 0));
    }
  }

  protected final void onPing() {
    // A ping is frame type 5 and a sign-off is frame type 4, both with empty bodies.
    sendBytes(PacketHeader.frame(5, new byte[0]));
  }

  /** A wake-up from the account: runs the queued tasks once signed on. */
  protected final void onMessage(String message) {
    session.runTasks();
  }

  protected final void onStop() {
    try {
      sendBytes(PacketHeader.frame(4, new byte[0]));
    } catch (Exception e) {
    }
  }

  /** Sends a packet; a link that fails ends the account's sign-on. */
  public final void send(Packet packet) {
    byte[] bytes = packet.serialize();
    try {
      // Calls to send from several threads write whole packets one after another, never
      // interleaved.
      synchronized (this) {
        sendBytes(bytes);
      }
    } catch (Exception e) {
      session.onError(new AppException(120, 2));
    }
  }

  final void wake() {
    enqueue("run");
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Connection");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
