package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import multime.MultiME;

/**
 * The conference account's connection: a text stream of stanzas, one per line. Queued strings are
 * written as lines; each line read is parsed and handed to the account's ChannelUtil.
 */
final class ConferenceLink extends SocketWorker {
  static final String FRAMING = "urn:ietf:params:xml:ns:xmpp-framing";

  private final ChannelUtil util;
  private final String url;
  private final String from;
  private final String domain;
  private final ByteArrayOutputStream line = new ByteArrayOutputStream();

  static {
    MultiME.classLoaded("ConferenceLink");
  }

  ConferenceLink(WindowList listener, ChannelUtil util, String url, String from, String domain) {
    super(listener);
    this.util = util;
    this.url = url;
    this.from = from;
    this.domain = domain;
  }

  protected void onStart() throws AppException {
    openConnection(url);
    onMessage("<open xmlns='" + FRAMING + "' to='" + Stanza.escape(domain) + "' from='"
        + Stanza.escape(from) + "' version='1.0'/>");
  }

  protected void onInput() {
    // Reads at least one byte so that the read also runs, and can block, when available() reports
    // 0.
    byte[] data = new byte[Math.max(available(), 1)];
    int n;
    try {
      n = connection.input.read(data, 0, data.length);
    } catch (IOException e) {
      n = -1;
    }
    // End of stream or a read error closes the connection. Any partial line is dropped unread.
    if (n < 0) {
      connection.close();
      return;
    }
    // A line can span several reads. Bytes before a newline stay in line until its newline
    // arrives.
    for (int i = 0; i < n; i++) {
      if ('\n' != data[i]) {
        line.write(data[i]);
        continue;
      }
      String text;
      try {
        // Decodes only whole lines, so a UTF-8 character split across two reads still decodes. The
        // platform charset is used where UTF-8 is unsupported.
        text = new String(line.toByteArray(), "UTF-8");
      } catch (IOException e) {
        text = new String(line.toByteArray());
      }
      line.reset();
      util.handle(Stanza.parse(text));
    }
  }

  protected void onPing() {
    onMessage("<iq type='get' id='ping'><ping xmlns='urn:xmpp:ping'/></iq>");
  }

  protected void onMessage(String message) {
    byte[] data;
    try {
      data = (message + "\n").getBytes("UTF-8");
    } catch (IOException e) {
      data = (message + "\n").getBytes();
    }
    sendBytes(data);
  }

  protected void onStop() {
    try {
      // A failure while sending the close is ignored, so stopping always completes.
      onMessage("<close xmlns='" + FRAMING + "'/>");
    } catch (Throwable e) {
      // the link is going anyway
    }
  }

  final void send(String stanza) {
    enqueue(stanza);
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ConferenceLink");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
