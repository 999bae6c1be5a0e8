package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

import multime.MultiME;

/** The socket of a SocketWorker and its two streams. */
public final class SocketLink {

  public StreamConnection stream;
  public InputStream input;
  public OutputStream output;
  public boolean open;

  static {
    MultiME.classLoaded("SocketLink");
  }

  /** Bytes ready to read; 1 when the stream fails, so that the read tells the failure. */
  public final int available() {
    try {
      return input.available();
    } catch (Exception e) {
      return 1;
    }
  }

  public final void close() {
    // Cleared first, so the link counts as closed even if a close below fails.
    open = false;
    // Each close has its own try, so a failing stream still lets the others close. Order: input,
    // output, then the connection.
    try {
      if (input != null) {
        input.close();
      }
    } catch (Exception e) {
    }
    try {
      if (output != null) {
        output.close();
      }
    } catch (Exception e) {
    }
    try {
      if (stream != null) {
        stream.close();
      }
    } catch (Exception e) {
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("SocketLink");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
